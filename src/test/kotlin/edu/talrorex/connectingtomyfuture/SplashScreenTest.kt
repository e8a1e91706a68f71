package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.widget.Button
import edu.talrorex.connectingtomyfuture.view_controllers.main.LoginScreen
import edu.talrorex.connectingtomyfuture.view_controllers.main.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Test
    fun appStartsOnSplashScreenAndGetStartedOpensLoginOnFreshInstall() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashScreen::class.java.name, launch.component!!.className)

        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        splash.findViewById<Button>(R.id.splashScreenGetStartedButton).performClick()

        assertEquals(LoginScreen::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
