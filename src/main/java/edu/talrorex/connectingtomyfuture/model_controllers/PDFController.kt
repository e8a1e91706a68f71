/*
 * Manages one PDF kept in the app's external files directory and its background download. Progress
 * and completion come from comparing the file's current length with an expected size read from
 * SharedPreferences under the pdf_file_size key. A missing value, or one of zero or less, counts
 * as unknown. The object holds a single PullDownPDFAsyncTask reference, and starting a download
 * cancels the previous task first.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import android.content.Context
import android.os.Environment

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.api_calls.PullDownPDFAsyncTask
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus

import java.io.File
import java.net.URL

object PDFController {
    private var pullDownAsyncTask: PullDownPDFAsyncTask? = null

    /**
     * True when the file has grown since previousFileLength was measured, so a caller polls by
     * passing the length it saw last time.
     */
    fun isWritingToPDFFile(context: Context, previousFileLength : Long): Boolean {
        val fileSizeAfterRescan = getPDFFile(context).length()
        return previousFileLength < fileSizeAfterRescan
    }

    /**
     * Example: 512 bytes on disk against an expected 2048 gives 25. Float division keeps 512/2048
     * from truncating to zero before scaling. With no stored size, the -1000 default makes the
     * result 0.
     */
    fun getDownloadPercentage(fileLength: Long, context: Context): Int {
        val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        val lastKnownFileSize = sharedPreferences.getLong(context.getString(R.string.pdf_file_size), -1000)

        if (lastKnownFileSize <= 0) {
            return 0
        }

        return (fileLength.toFloat() / lastKnownFileSize * 100).toInt()
    }

    fun deleteConnectingToMyFuturePDF(context: Context) {
        val canWriteToHardDrive = canWriteToExternalHardDrive()
        if (canWriteToHardDrive) {
            val pdfFile = getPDFFile(context)
            pdfFile.delete()
        }
    }

    /**
     * Complete only when storage is mounted, an expected size above zero is stored, and the file
     * length equals it exactly. In every other case isComplete stays null and the method returns
     * false.
     */
    fun isDownloadComplete(context: Context): Boolean {
        val canWriteToHardDrive = canWriteToExternalHardDrive()
        var isComplete: Boolean? = null

        if (canWriteToHardDrive == false) {
            return false
        } else {
            val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val lastKnownFileSize = sharedPreferences.getLong(context.getString(R.string.pdf_file_size), -1000)

            if (lastKnownFileSize > 0) {
                val pdfFile = getPDFFile(context)
                isComplete = pdfFile.length() == lastKnownFileSize
            }
            return if (isComplete == null) false else isComplete
        }
    }

    fun getPDFFile(context: Context) = File("${context.getExternalFilesDir(null)}/${context.getString(R.string.pdf_file_name)}")

    /**
     * cancel(true) lets the running task be interrupted. Clearing the reference means a second
     * call does nothing.
     */
    fun cancelAsyncTask() {
        pullDownAsyncTask?.cancel(true)

        pullDownAsyncTask = null
    }

    fun canWriteToExternalHardDrive() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    /**
     * Skips the download when the file exists and overrideFile is false, and reports
     * ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED. A file name equal to the literal below always
     * downloads again.
     */
    fun downloadConnectingToMyFuturePDF(overrideFile: Boolean, context: Context, callBack: (status: AssetDownloadStatus) -> Unit) {
        cancelAsyncTask()

        val urlString = context.getString(R.string.pdf_url)
        val fileName = context.getString(R.string.pdf_file_name)
        val fileSizePrefString = context.getString(R.string.pdf_file_size)
        val finalCompletedString = context.getString(R.string.finished_downloading)

        val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // The same file in the external files directory that the task writes and getPDFFile reads.
        val file = getPDFFile(context)
        if (file.exists() && !overrideFile && !fileName.equals("comSampleStudioExampleSchoolTheSkillsCard-2020-03-17.pdf")) {
            callBack(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED)
        } else {
            val url = URL(urlString)
            // The task's boolean result is mapped to DOWNLOADED or ERROR before it reaches the
            // caller's callback.
            pullDownAsyncTask = PullDownPDFAsyncTask(context, url, fileName, fileSizePrefString, finalCompletedString, sharedPreferences) {
                if (it) callBack(AssetDownloadStatus.DOWNLOADED) else callBack(AssetDownloadStatus.ERROR)
            }
            pullDownAsyncTask!!.execute("")
        }
    }
}
