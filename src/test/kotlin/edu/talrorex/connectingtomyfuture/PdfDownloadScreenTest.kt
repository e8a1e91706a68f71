/*
 * Checks how PDFScreen shows a download in progress, a stalled or failed download, and the
 * finished book, using the real PDF asset as the expected file. Before each test, storage is
 * marked mounted and the permission recorded as asked and granted. Each test then prepares the
 * partial file on disk, the expected size in preferences or the server, and polls until the screen
 * changes fragment. The last test calls PDFController.downloadConnectingToMyFuturePDF directly.
 */
package edu.talrorex.connectingtomyfuture

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.TextView
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFDownloadProgressFragment
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFRendererFragment
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfDownloadScreenTest {
    /**
     * The path is relative, so it resolves against the test's working directory.
     */
    private val book = File("src/main/assets/comSampleStudioExampleSchoolTheSkillsCard-2020-03-17.pdf").readBytes()

    /** Storage granted on the splash screen, whose download has not completed. */
    @Before
    fun storageGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // commit writes synchronously, so the flags are stored before any screen opens.
        prefs().edit().putBoolean(text(R.string.hasBeenAskedForExternalStoragePermissioin), true)
            .putBoolean(text(R.string.hasGivenPermissionForExternalStorage), true).commit()
    }

    private fun open(): ActivityController<PDFScreen> =
        Robolectric.buildActivity(PDFScreen::class.java, Intent(app, PDFScreen::class.java).putExtra("pageNumber", 9)).setup()

    /**
     * The fragment currently in the PDF container, which tells the progress view from the reader.
     */
    private val PDFScreen.shown get() = supportFragmentManager.findFragmentById(R.id.pdfContainer)

    @Test
    fun progressShowsThePercentageThenTheReaderWhenTheDownloadCompletes() {
        // The expected size is stored first, so the screen can work out a percentage of the
        // half-written file.
        prefs().edit().putLong(text(R.string.pdf_file_size), book.size.toLong()).commit()
        PDFController.getPDFFile(app).writeBytes(book.copyOf(book.size / 2))
        val controller = open()
        val screen = controller.get()

        // Progress is shown and Next stays disabled. 2801 / 5603 is 0.4999, and the expected text
        // is 49%, so the percentage is truncated rather than rounded.
        assertTrue(screen.shown is PDFDownloadProgressFragment)
        assertFalse(screen.findViewById<Button>(R.id.pdfScreenNextButton).isEnabled)
        // 2801 of 5603 bytes
        waitUntil { screen.findViewById<TextView>(R.id.pdfDownloadFragmentProgressTextView)?.text == "49%" }

        // Once the whole file is on disk, the screen moves to the reader at index 9, titled Page
        // 1, and enables Next.
        PDFController.getPDFFile(app).writeBytes(book)
        waitUntil { screen.shown is PDFRendererFragment }
        assertEquals("Page 1", screen.supportActionBar!!.subtitle)
        assertTrue(screen.findViewById<Button>(R.id.pdfScreenNextButton).isEnabled)
        controller.pause().stop().destroy()
    }

    @Test
    fun stalledDownloadOffersRetryWhichDownloadsAgain() {
        StandInServer.stop()
        val controller = open()
        val screen = controller.get()
        // A lambda, so each check finds the button in the current view tree.
        val retry = { screen.findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton) }

        // no byte arrives for 15 seconds
        waitUntil { retry().visibility == View.VISIBLE }
        assertEquals(text(R.string.error_downloading_pdf) + "\n\n" + text(R.string.connection_issue),
            screen.findViewById<TextView>(R.id.pdfDownloadFragmentPleaseWaitTextView).text.toString())

        // With the server back, the retry can fetch the whole book.
        StandInServer.start()
        retry().performClick()
        waitUntil { screen.shown is PDFRendererFragment }
        assertTrue(PDFController.isDownloadComplete(app))
        controller.pause().stop().destroy()
    }

    @Test
    fun failedDownloadBeforeAnyRecordedGrantOffersRetry() {
        // Clearing preferences removes the grant flags written by storageGranted.
        prefs().edit().clear().commit()
        StandInServer.stop()
        try {
            val controller = open()
            val retry = { controller.get().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton) }

            // The safe call is needed because the button may not exist until the progress fragment
            // is shown.
            waitUntil { retry()?.visibility == View.VISIBLE }
            assertTrue(retry().isEnabled)
            controller.pause().stop().destroy()
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun bookSentWithoutALengthIsSavedWholeAndComplete() {
        val statuses = mutableListOf<AssetDownloadStatus>()
        StandInServer.start()
        withStandInSetting("stand-in.no-length", "true") {
            PDFController.downloadConnectingToMyFuturePDF(false, app) { statuses.add(it) }
            // Lets the queued tasks finish, so the callback has reported before the checks.
            finishSerialAsyncTasks()
            // Exactly one status, DOWNLOADED, is reported, and the saved bytes must equal the
            // asset.
            assertEquals(listOf(AssetDownloadStatus.DOWNLOADED), statuses)
            assertTrue(book.contentEquals(PDFController.getPDFFile(app).readBytes()))
            assertTrue(PDFController.isDownloadComplete(app))
        }
    }
}
