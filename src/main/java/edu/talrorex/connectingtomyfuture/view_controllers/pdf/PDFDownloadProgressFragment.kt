/*
 * Fragment that shows download progress by polling the PDF file on disk instead of receiving
 * events. Attaching it to a host that implements DownloadPDFInterface starts a Timer that runs
 * every 200 ms. Each tick reads the file length, turns it into a percentage through PDFController
 * and posts it to the progress bar on the UI thread. A tick tells the host the download finished,
 * or, after 75 ticks without the file being written, asks it to cancel and reveals a retry button.
 * Retry calls reDownloadPDF and restarts polling, and onDestroy cancels the timer.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.pdf

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.model_controllers.PDFController
import java.util.Timer
import java.util.TimerTask

class PDFDownloadProgressFragment : Fragment() {

    /**
     * Set only in onAttach; a host lacking the interface makes onAttach throw instead of leaving
     * this null.
     */
    var _listener : DownloadPDFInterface? = null
    var _timer : Timer? = null

    /**
     * reDownloadPDF comes from the retry button, downloadCompleted is posted to the UI thread, and
     * cancelDownload is called directly on the timer's thread when a download stalls.
     */
    interface DownloadPDFInterface {
        fun reDownloadPDF()
        fun downloadCompleted()
        fun cancelDownload()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is DownloadPDFInterface) {
            _listener = context
            // Polling begins at attach, before onCreateView, which is why updateProgressBar checks
            // for a view.
            startDownloadTimer()
        }
        else { throw RuntimeException(context.toString() + "must implement OnFragmentInteractionListener") }
    }

    private fun startDownloadTimer() {

        if (context == null) { return }

        // Cancelling the old timer first keeps a retry from leaving two tasks polling and counting
        // down.
        _timer?.cancel()
        _timer = null

        // The false argument makes the timer's thread non-daemon.
        _timer = Timer("PDF Progress timer", false)

        // Ticks left without the file growing before the download is given up
        var resetCountdown = 75
        // The first tick compares against 0, so any bytes already on disk can count as writing.
        var previousFileLength = 0L

        _timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // 75 ticks at 200 ms each allow about 15 seconds of no reported writing before
                // giving up.
                resetCountdown-= 1
                val fileLength = PDFController.getPDFFile(context!!).length()

                // When PDFController reports writing since the previous tick's length, the
                // countdown restarts at 75.
                if (PDFController.isWritingToPDFFile(context!!, previousFileLength)) {
                    resetCountdown = 75
                    Log.d("developerTag", "countdown reset")
                }

                previousFileLength = fileLength
                val progress = PDFController.getDownloadPercentage(fileLength , context!!)

                // TimerTask runs on the timer's own thread, so view updates are posted to the UI
                // thread.
                requireActivity().runOnUiThread {
                    updateProgressBar(progress)
                }

                // Both the percentage and PDFController's completeness check must agree before the
                // host is told the download finished.
                if (progress >= 100 && PDFController.isDownloadComplete(context!!)) {
                    _timer?.cancel()
                    requireActivity().runOnUiThread {
                        _listener?.downloadCompleted()
                    }
                }

                // Checked with ==, so it fires once; the timer is cancelled right after and no
                // later tick can reach it.
                if (resetCountdown == 0) {
                    _listener?.cancelDownload()
                    _timer?.cancel()
                    showDownloadButton()
                }

            }
        },0L, 200L)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pdfdownload_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The retry button stays hidden and disabled until a stall reveals it.
        requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).isEnabled = false

        setOnClickListeners()
    }

    private fun setOnClickListeners() {
        // Restores the progress view, asks the host to download again and starts a fresh timer
        // with a new 75-tick countdown.
        requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).setOnClickListener {
            requireView().findViewById<ProgressBar>(R.id.pdfDownloadProgressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pdfDownloadFragmentProgressTextView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.pdfDownloadFragmentPleaseWaitTextView).text = getString(
                R.string.pdf_download_progress)
            requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).isEnabled = false
            _listener?.reDownloadPDF()
            startDownloadTimer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _timer?.cancel()
    }

    fun showDownloadButton() {
        // Called from the timer thread, so the work is posted to the UI thread; the message joins
        // the error title and connection text with a blank line between.
        requireActivity().runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.pdfDownloadProgressBar).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.pdfDownloadFragmentProgressTextView).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.pdfDownloadFragmentPleaseWaitTextView).text = getString(
                R.string.error_downloading_pdf) + "\n\n" + getString(R.string.connection_issue)
            requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.pdfProgressDownloadFragmentDownloadButton).isEnabled = true
        }
    }

    fun updateProgressBar(progress: Int) {
        // A tick can arrive before the view exists or after it is gone, as when the reader has
        // just replaced this fragment; there is nothing to update then.
        if (view?.findViewById<ProgressBar>(R.id.pdfDownloadProgressBar) == null) { return }
        // Max 100 makes the bar show the percentage directly; for example, 42 fills it to 42 and
        // the label reads 42%.
        requireView().findViewById<ProgressBar>(R.id.pdfDownloadProgressBar).max = 100
        requireView().findViewById<ProgressBar>(R.id.pdfDownloadProgressBar).progress = progress

        val progressString = "$progress%"
        requireView().findViewById<TextView>(R.id.pdfDownloadFragmentProgressTextView).text = progressString

        // At 100 or more only the waiting text changes here; the completion callback is sent
        // separately by the timer tick.
        if (progress >= 100) {
            requireView().findViewById<TextView>(R.id.pdfDownloadFragmentPleaseWaitTextView).text = getString(
                R.string.finished_downloading)
        }
    }
}
