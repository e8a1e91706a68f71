/*
 * Shows one PDF document inside a single container, holding either a renderer fragment or a
 * download-progress fragment. Both fragments share one tag, so after a config change onCreate can
 * find whichever was on screen. buildFragment chooses the fragment. If the file is complete, the
 * renderer gets the page and notes flag from the launching intent. Otherwise the toolbar is
 * disabled and the app either shows progress or starts a download. Download results come back
 * through downloadPDF's callback. The callback either rebuilds the screen through
 * downloadCompleted or shows the download button on the progress fragment. Toolbar clicks go to
 * the renderer, which reports the current page back through enableNextPreviousButtons.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.pdf

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus
import edu.talrorex.connectingtomyfuture.misc.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import edu.talrorex.connectingtomyfuture.misc.showDismissAlertWith
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import androidx.appcompat.app.AppCompatActivity

class PDFScreen : AppCompatActivity(), View.OnClickListener,
    PDFRendererFragment.PdfRendererFragmentInterface, PDFDownloadProgressFragment.DownloadPDFInterface {

    /**
     * Read from the launching intent and passed to the renderer fragment as arguments; false when
     * the intent has no extras.
     */
    private var openNotesView = false
    /**
     * Page to open in the renderer; 0 when the intent has no extras or lacks the key, since getInt
     * defaults to 0.
     */
    private var pageNumber = 0

    /**
     * Tag used for both fragments, so each replace swaps one for the other and findFragmentByTag
     * returns whichever is current.
     */
    private val _fragmentPDFRenderer = "pdf_renderer_fragment"

    /**
     * A new instance is created per activity. After a config change onCreate points these at the
     * restored fragment, so button clicks reach the one on screen.
     */
    private var _pdfRenderFragment : PDFRendererFragment = PDFRendererFragment()
    private var _pdfDownloadProgressFragment : PDFDownloadProgressFragment = PDFDownloadProgressFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdfscreen)

        findViewById<Button>(R.id.pdfScreenNextButton).setOnClickListener(this)
        findViewById<Button>(R.id.pdfScreenPreviousButton).setOnClickListener(this)
        findViewById<Button>(R.id.pdfScreenAddNoteButton).setOnClickListener(this)

        intent.extras?.let {
            openNotesView = it.getBoolean("openNotesView", false)
            pageNumber = it.getInt("pageNumber")
        }

        // Set once from the intent value; page turns in the renderer do not change it here.
        supportActionBar?.subtitle = pageNumber.toString()

        // Fragments are restored from the saved state after a config change
        if (savedInstanceState == null) {
            // New PDF Rendering screen
            buildFragment()
        } else {
            // If the lookup returns null, both fields keep the fresh instances made at
            // construction.
            when (val restored = supportFragmentManager.findFragmentByTag(_fragmentPDFRenderer)) {
                is PDFRendererFragment -> _pdfRenderFragment = restored
                is PDFDownloadProgressFragment -> _pdfDownloadProgressFragment = restored
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("devtag", "PDFScreen Destroyed")
    }

    /**
     * Each call replaces whatever is in pdfContainer, so calling it again after a download swaps
     * the progress fragment for the renderer.
     */
    private fun buildFragment() {
        if (PDFController.isDownloadComplete(this)) {
            val fragBundle = Bundle()
            fragBundle.putInt("pageNumber", pageNumber)
            fragBundle.putBoolean("openNotesView", openNotesView)
            _pdfRenderFragment.arguments = fragBundle

            // Replace entire screen with the fragment
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.pdfContainer,_pdfRenderFragment,_fragmentPDFRenderer)
                .commit()
        } else {
            // Check for ability to write to external storage
            if (PDFController.canWriteToExternalHardDrive()) {

                // Disable toolbar buttons
                enableToolBarButtons(false)

                // Confirm Permission from user
                val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                // Both flags come from this app's own preferences, not from the system permission
                // state. The progress fragment is shown after a recorded grant, or when a download
                // started without one fails.
                val hasBeenAskedForExternalStoragePermission = sharedPreferences.getBoolean(getString(R.string.hasBeenAskedForExternalStoragePermissioin),false)
                val hasgivenPermissionForExternalStorage = sharedPreferences.getBoolean(getString(R.string.hasGivenPermissionForExternalStorage),false)
                // Both flags must be true; a recorded "asked" with no grant still takes the
                // download path below.
                if (hasBeenAskedForExternalStoragePermission && hasgivenPermissionForExternalStorage) {
                    supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.pdfContainer, _pdfDownloadProgressFragment, _fragmentPDFRenderer)
                        .commit()
                } else {
                    // Starts a download with override false rather than showing a system
                    // permission dialog.
                    askForExternalStoragePermission()
                }
            } else {
                showDismissAlertWith(this.getString(R.string.uh_oh), this.getString(R.string.no_external_hard_drive))
            }
        }
    }

    /**
     * Every button forwards to the renderer field, even while the progress fragment is shown;
     * enableToolBarButtons(false) in buildFragment keeps them disabled then.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.pdfScreenAddNoteButton -> {
                _pdfRenderFragment.addNoteButtonPressed()
            }
            R.id.pdfScreenNextButton -> {
                _pdfRenderFragment.nextPage()
            }
            R.id.pdfScreenPreviousButton -> {
                _pdfRenderFragment.previousPage()
            }

        }
    }

    /**
     * Called by the renderer. For index 0 of 5 pages, Previous is off and Next on; for index 4, 5
     * < 5 is false so Next is off; a single page disables both.
     */
    override fun enableNextPreviousButtons(index: Int, pageCount: Int) {
        findViewById<Button>(R.id.pdfScreenPreviousButton).isEnabled = index != 0
        findViewById<Button>(R.id.pdfScreenNextButton).isEnabled = (index + 1) < pageCount
    }

    /**
     * Turned off while no PDF is ready and back on in downloadCompleted.
     */
    private fun enableToolBarButtons(enabled :Boolean) {
        findViewById<Button>(R.id.pdfScreenAddNoteButton).isEnabled = enabled
        findViewById<Button>(R.id.pdfScreenNextButton).isEnabled = enabled
        findViewById<Button>(R.id.pdfScreenPreviousButton).isEnabled = enabled
    }

    /**
     * The request code MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE handled in
     * onRequestPermissionsResult is not issued from here.
     */
    private fun askForExternalStoragePermission() {
        downloadPDF(false)
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            when (requestCode) {
                // External storage permission request
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                    // An empty result array is treated as a cancel: no preference is written and
                    // the screen stays open.
                    if ((grantResults.isNotEmpty())) {

                        // Update Shared Prefs
                        val sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                        val sPEdit = sharedPreferences.edit()
                        // Written before the grant check, so a denial is recorded as "asked" too.
                        sPEdit.putBoolean(getString(R.string.hasBeenAskedForExternalStoragePermissioin),true)
                        sPEdit.apply()

                        // File system permission
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // Update Shared Prefs
                            val sP2Edit = sharedPreferences.edit()
                            sP2Edit.putBoolean(getString(R.string.hasGivenPermissionForExternalStorage),true)
                            sP2Edit.apply()

                            Log.d("devtag","User ALLOWED external storage request")

                            // The download starts before the progress fragment is attached; an
                            // early ERROR callback attaches it through the isAdded check in
                            // downloadPDF.
                            downloadPDF(true)

                            // Update screen
                            supportFragmentManager
                                .beginTransaction()
                                .replace(R.id.pdfContainer, _pdfDownloadProgressFragment, _fragmentPDFRenderer)
                                .commit()
                        } else {
                            Log.d("devtag","User DENIED External Storage Request")
                            // A denial closes the screen instead of leaving an empty container.
                            finish()
                        }
                    } else {
                        // User cancelled
                        Log.d("devtag","User CANCELLED External storage request")
                    }
                    return
                }
                else -> {
                    // Ignore all other requests.
                }
            }


    }

    /**
     * Runs buildFragment again, which shows the renderer once PDFController reports the file
     * complete.
     */
    override fun downloadCompleted() {
        enableToolBarButtons(true)

        buildFragment()
    }

    /**
     * buildFragment runs right after the new download starts, so it takes whichever branch the
     * file state gives at that moment.
     */
    override fun reDownloadPDFDueToPDFRenderError() {
        if (PDFController.canWriteToExternalHardDrive()) {
            reDownloadPDF()
            buildFragment()
        }

    }

    /**
     * Without writable storage neither the delete nor the download happens.
     */
    override fun reDownloadPDF() {
        if (PDFController.canWriteToExternalHardDrive()) {
            // Delete PDF
            PDFController.deleteConnectingToMyFuturePDF(this)

            // Download PDF
            downloadPDF(true)
        }
    }

    override fun cancelDownload() {
        PDFController.cancelAsyncTask()
    }

    /**
     * override is false from askForExternalStoragePermission and true after a grant or a
     * re-download; it is passed straight to PDFController. Cancelling first means callbacks come
     * only from the task started here.
     */
    private fun downloadPDF(override : Boolean) {
        // Stop any async tasks
        cancelDownload()

        // Download PDF
        PDFController.downloadConnectingToMyFuturePDF(override, this) {
            // Callbacks that arrive after the activity is finishing or destroyed are dropped, so
            // no fragment transaction runs on a dead activity.
            if (!isDestroyed and !isFinishing) {
                when (it) {
                    AssetDownloadStatus.DOWNLOADED -> {
                        // Continue only once the whole download is complete
                        if (PDFController.isDownloadComplete(this)) {
                            downloadCompleted()
                        }
                    }
                    AssetDownloadStatus.ERROR -> {
                        // Before a recorded grant the progress fragment is not on screen yet
                        if (!_pdfDownloadProgressFragment.isAdded) {
                            // commitNow attaches the fragment at once, so showDownloadButton on
                            // the next line acts on an added fragment.
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.pdfContainer, _pdfDownloadProgressFragment, _fragmentPDFRenderer)
                                .commitNow()
                        }
                        // Turn progress bar off and show download button
                        _pdfDownloadProgressFragment.showDownloadButton()
                    }
                    else -> {}
                }
            }
        }
    }
}
