package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.Button
import edu.talrorex.connectingtomyfuture.view_controllers.main.LoginScreen
import edu.talrorex.connectingtomyfuture.view_controllers.main.SplashScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    private fun startApp(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
    }

    private fun getStartedOpens(): String? {
        val splash = startApp()
        splash.findViewById<Button>(R.id.splashScreenGetStartedButton).performClick()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun appStartsOnSplashScreenAndGetStartedOpensLoginOnFreshInstall() {
        assertEquals(SplashScreen::class.java, startApp().javaClass)
        assertEquals(LoginScreen::class.java.name, getStartedOpens())
    }

    @Test
    fun getStartedOpensTableOfContentsOnceLoggedIn() {
        prefs().edit().putBoolean(text(R.string.isLoggedIn), true).commit()

        assertEquals(TableOfContents::class.java.name, getStartedOpens())
    }

    @Test
    fun newerStoreVersionOffersUpdateWithTheStoreLink() {
        StandInServer.start()
        System.setProperty("stand-in.store.version", "2.0")
        try {
            val splash = startApp()
            finishSerialAsyncTasks()

            val dialog = alertTitled(text(R.string.app_not_up_to_date))!!
            assertEquals(text(R.string.dismiss), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals(text(R.string.update), this.text) }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("market://details?id=edu.talrorex.connectingtomyfuture", shadowOf(splash).nextStartedActivity.dataString)
        } finally {
            System.clearProperty("stand-in.store.version")
        }
    }

    @Test
    fun sameStoreVersionShowsNoDialog() {
        StandInServer.start()
        startApp()
        finishSerialAsyncTasks()

        assertNull(alertTitled(text(R.string.app_not_up_to_date)))
    }
}
