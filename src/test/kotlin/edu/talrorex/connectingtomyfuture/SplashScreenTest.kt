/*
 * Drives the app's launcher activity through its first-start flows: the get-started button's
 * target, the storage-permission request and the book download that follows, the alerts for a
 * failed download or missing storage, and the store-version check. Each test launches the app with
 * launchApp. It answers the app as a device would, then waits on the serial AsyncTask executor
 * before checking preferences, files, toasts and dialogs. Tests that need the network start
 * StandInServer first, and the one that stops it restarts it in finally so later tests find it
 * running.
 */
package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.widget.Button
import edu.talrorex.connectingtomyfuture.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import edu.talrorex.connectingtomyfuture.view_controllers.main.LoginScreen
import edu.talrorex.connectingtomyfuture.view_controllers.main.SplashScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    private fun startApp(): Activity = launchApp()

    /**
     * Robolectric only records the intent the click asks for and starts nothing, so the recorded
     * component names the screen the button would open; the !! fails the test if the click started
     * nothing.
     */
    private fun getStartedOpens(): String? {
        val splash = startApp()
        splash.findViewById<Button>(R.id.splashScreenGetStartedButton).performClick()
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun appStartsOnSplashScreenAndGetStartedOpensLoginOnFreshInstall() {
        // No isLoggedIn preference is set yet, so the button must lead to LoginScreen;
        // getStartedOpensTableOfContentsOnceLoggedIn covers the other branch.
        assertEquals(SplashScreen::class.java, startApp().javaClass)
        assertEquals(LoginScreen::class.java.name, getStartedOpens())
    }

    /**
     * Robolectric never answers a permission request by itself, so the result is handed to
     * onRequestPermissionsResult directly, after checking the request asked for exactly
     * WRITE_EXTERNAL_STORAGE with the app's code; the AsyncTasks the answer starts, such as the
     * download, are then waited for.
     */
    private fun answerPermission(splash: Activity, result: Int) {
        val request = shadowOf(splash).lastRequestedPermission
        assertEquals(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        finishSerialAsyncTasks()
    }

    @Test
    fun firstStartAsksForStorageAndDownloadsTheBookOnceGranted() {
        // External storage must read as mounted or the splash screen asks nothing and shows an
        // alert instead, as noExternalStorageShowsAnAlertAndAsksNothing shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        StandInServer.start()

        answerPermission(startApp(), PackageManager.PERMISSION_GRANTED)

        assertTrue(PDFController.isDownloadComplete(app))
        // The server reads the book from src/main/assets, so an equal length means the whole file
        // arrived.
        assertEquals(File("src/main/assets/" + text(R.string.pdf_file_name)).length(), PDFController.getPDFFile(app).length())
        assertEquals(text(R.string.pdf_download_complete_toast), ShadowToast.getTextOfLatestToast())
        // once answered, the next start neither asks again nor downloads again
        val splash = startApp()
        // lastRequestedPermission belongs to each activity, so null means this second splash
        // screen made no request at all.
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun deniedStorageIsRecordedAndNothingDownloads() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        StandInServer.start()

        answerPermission(startApp(), PackageManager.PERMISSION_DENIED)

        // Each default passed is the opposite of the expected value, so a key that was never
        // written fails the test.
        assertTrue(prefs().getBoolean(text(R.string.hasBeenAskedForExternalStoragePermissioin), false))
        assertFalse(prefs().getBoolean(text(R.string.hasGivenPermissionForExternalStorage), true))
        assertFalse(PDFController.getPDFFile(app).exists())
    }

    @Test
    fun failedDownloadShowsTheErrorAlert() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // stop also clears the started flag, so the start() in finally really brings the server
        // back.
        StandInServer.stop()
        try {
            answerPermission(startApp(), PackageManager.PERMISSION_GRANTED)

            // alertTitled gives the last showing alert with that title; the !! fails the test when
            // none is shown.
            assertEquals(text(R.string.connection_issue), alertTitled(text(R.string.error_downloading_pdf))!!.message())
            assertFalse(PDFController.isDownloadComplete(app))
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun noExternalStorageShowsAnAlertAndAsksNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)

        val splash = startApp()

        assertEquals(text(R.string.no_external_hard_drive), alertTitled(text(R.string.uh_oh))!!.message())
        assertNull(shadowOf(splash).lastRequestedPermission)
    }

    @Test
    fun getStartedOpensTableOfContentsOnceLoggedIn() {
        // commit writes at once, so the flag is stored before the app starts.
        prefs().edit().putBoolean(text(R.string.isLoggedIn), true).commit()

        assertEquals(TableOfContents::class.java.name, getStartedOpens())
    }

    @Test
    fun newerStoreVersionOffersUpdateWithTheStoreLink() {
        StandInServer.start()
        // With the default 1.0 no dialog appears (sameStoreVersionShowsNoDialog), so 2.0 must be
        // read as newer; the setting is cleared when the block ends, even if an assertion fails.
        withStandInSetting("stand-in.store.version", "2.0") {
            val splash = startApp()
            finishSerialAsyncTasks()

            val dialog = alertTitled(text(R.string.app_not_up_to_date))!!
            assertEquals(text(R.string.dismiss), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals(text(R.string.update), this.text) }.performClick()
            // Runs whatever the click posted to the main thread before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("market://details?id=edu.talrorex.connectingtomyfuture", shadowOf(splash).nextStartedActivity.dataString)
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
