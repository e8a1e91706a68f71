/*
 * Splash activity that routes the user onward and gets the app's PDF downloaded. onCreate wires
 * the two buttons and runs the version check. Each onStart checks external storage. If it can be
 * written, the storage permission is requested until an answer has been recorded in shared
 * preferences. After that, the download starts if permission was granted and the file is not
 * complete. onRequestPermissionsResult records the answer and starts the download right away when
 * allowed. Buttons disable themselves on tap and onResume re-enables them.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus
import edu.talrorex.connectingtomyfuture.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWith
import edu.talrorex.connectingtomyfuture.model_controllers.GoogleVersionControl
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents

class SplashScreen: AppCompatActivity() {

    /**
     * Per-instance flag, so the missing-storage alert appears at most once across repeated onStart
     * calls on the same activity object; a new instance starts at false and can show it again.
     */
    private var hasShownAlert = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        setOnClickListeners()
        GoogleVersionControl.checkVersion(this)
    }

    override fun onStart() {
        super.onStart()

        // Both flags read here default to false, so a fresh install always falls into the
        // permission request branch first.
        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        if (PDFController.canWriteToExternalHardDrive()) {
            if(!sharedPreferences.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermissioin), false)) {
                askForExternalStoragePermission()
            }
            else {
                // Reached only after an answer was recorded: a denial or a completed file leaves
                // nothing to do, so a revisit after denial never prompts again.
                if (!PDFController.isDownloadComplete(this) && sharedPreferences.getBoolean(getString(
                        R.string.hasGivenPermissionForExternalStorage
                    ), false)) {
                    downloadPDF()
                }
            }
        }
        else if (!hasShownAlert) {
            showDismissAlertWith(getString(R.string.uh_oh), getString(R.string.no_external_hard_drive))
            hasShownAlert = true
        }

    }

    override fun onResume() {
        super.onResume()
        // The click handlers disable these buttons before starting another activity; returning
        // here resumes this one, and without re-enabling them the buttons would stay dead.
        findViewById<Button>(R.id.splashScreenGetStartedButton).isEnabled = true
        findViewById<Button>(R.id.splashScreenLearnMoreButton).isEnabled = true
    }

    private fun setOnClickListeners() {

        findViewById<Button>(R.id.splashScreenGetStartedButton).setOnClickListener {
            // Disabled at once so repeated taps before the next activity appears do not start it
            // more than once.
            findViewById<Button>(R.id.splashScreenGetStartedButton).isEnabled = false
            if (checkIfLoggedIn()) {
                val generalIntent = Intent(this@SplashScreen, TableOfContents::class.java)
                startActivity(generalIntent)
            }
            else {
                val generalIntent = Intent(this@SplashScreen, LoginScreen::class.java)
                startActivity(generalIntent)
            }

        }

        // Same disable-on-tap guard as above, then a view intent for the URI with a boolean extra
        // attached.
        findViewById<Button>(R.id.splashScreenLearnMoreButton).setOnClickListener {
            findViewById<Button>(R.id.splashScreenLearnMoreButton).isEnabled = false
            val uri = Uri.parse("https://school.example/")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val b = Bundle()
            b.putBoolean("new_window", true)
            intent.putExtras(b)
            startActivity(intent)
        }
    }

    /**
     * A missing isLoggedIn key counts as logged out, so such users are sent to LoginScreen.
     */
    private fun checkIfLoggedIn(): Boolean {
        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean(getString(R.string.isLoggedIn), false)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {

        when (requestCode) {
            // The request code has to match the code used when the permission is requested.
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty result array records nothing, so the asked flag stays unset and the
                // next onStart requests the permission again.
                if (grantResults.isNotEmpty()) {
                    val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                    sharedPreferences.edit {
                        // Marked as asked before the outcome is checked, so both allow and deny
                        // stop onStart from prompting again.
                        putBoolean(getString(R.string.hasBeenAskedForExternalStoragePermissioin), true)
                    }
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        sharedPreferences.edit {
                            putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), true)
                        }
                        Log.d("devtag", "User ALLOWED external storage request")
                        // Starts the download now instead of waiting for the next onStart to
                        // notice the granted flag.
                        downloadPDF()
                    } else {
                        sharedPreferences.edit {
                            putBoolean(getString(R.string.hasGivenPermissionForExternalStorage), false)
                        }
                        Log.d("devtag", "User DENIED External Storage Request")
                    }
                } else {
                    Log.d("devtag", "User CANCELLED External storage request")
                }
                return
            }
        }
    }

    private fun askForExternalStoragePermission() {
        // The answer comes back through onRequestPermissionsResult under this same request code.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
    }

    private fun downloadPDF() {
        // The callback gets an AssetDownloadStatus; only DOWNLOADED (toast) and ERROR (alert)
        // cause any action, and every other status is ignored.
        PDFController.downloadConnectingToMyFuturePDF(false, this@SplashScreen) {
            when (it) {
                AssetDownloadStatus.DOWNLOADED -> {
                    Toast.makeText(applicationContext, getString(R.string.pdf_download_complete_toast), Toast.LENGTH_LONG).show()
                }
                AssetDownloadStatus.ERROR -> {
                    //show error getting download
                    showDismissAlertWith(getString(R.string.error_downloading_pdf), getString(
                        R.string.connection_issue))
                }
                else -> {}
            }
        }
    }
}
