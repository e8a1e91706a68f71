/*
 * Downloads videos identified by a file tag and tracks them in one app-wide singleton.
 * downloadVideo checks the storage permission and any existing file, then starts a
 * PullDownAssetAsyncTask and adds it to an in-memory queue. The task's result and progress are
 * passed to the one registered listener, together with the caller's list position. Progress and
 * completion compare the local file's length with a total size stored in shared preferences under
 * the video_file_size string plus the tag. That is the same key handed to the task.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment

import androidx.core.content.ContextCompat

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.api_calls.PullDownAssetAsyncTask
import edu.talrorex.connectingtomyfuture.misc.AssetDownloadStatus

import java.io.File
import java.net.MalformedURLException
import java.net.URL

object VideoDownloadController : PullDownAssetAsyncTask.PullDownAsyncTaskProgressInterface {

    //region ASYNCTASKS
    private val _videoDownloadQue = ArrayList<AsyncQueItem>()

    /**
     * Only one listener at a time; setting a new one replaces the old, and null silences all
     * callbacks.
     */
    internal var _listener: VideoDownLoadInterface? = null

    fun setListener(listener: VideoDownLoadInterface) {
        _listener = listener
    }

    fun removeListener() {
        _listener = null
    }

    /**
     * The default of -1000 means "no size stored", which yields 0. For example, 250 bytes of a
     * stored 1000 gives (250/1000)*100 = 25.
     */
    fun getDownloadPercentage(fileLength: Long, context: Context, fileTag: String): Int {
        val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val videoSizeTotal = sharedPref.getLong(context.getString(R.string.video_file_size) + fileTag, -1000)
        if (videoSizeTotal <= 0) {
            return 0
        }
        return ((fileLength.toFloat() / videoSizeTotal.toFloat()) * 100).toInt()
    }

    fun deleteVideoWithTag(context: Context, fileTag: String) {
        if (canWriteToExternalHardDrive()) {
            getVideoFile(context, fileTag).delete()
        }
    }

    /**
     * Complete only when external storage is mounted, a positive size is stored, and the file
     * length matches it exactly; a partial or oversized file returns false.
     */
    fun isVideoDownloadComplete(context: Context, fileTag: String): Boolean {
        if (!canWriteToExternalHardDrive()) {
            return false
        }
        val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        val videoSizeTotal = sharedPref.getLong(context.getString(R.string.video_file_size) + fileTag, -1000)

            if (videoSizeTotal <= 0) {
                return false
            }

        return getVideoFile(context, fileTag).length() == videoSizeTotal
    }

    /**
     * The path is the app's external files directory plus the video_file_name string, the tag and
     * ".mp4"; downloadVideo passes the task the same file name.
     */
    fun getVideoFile(context: Context, fileTag: String): File {
        val fileName = context.getString(R.string.video_file_name) + fileTag + ".mp4"
        val fileUrlContainer = "${context.getExternalFilesDir(null)}/$fileName"

        return File(fileUrlContainer)
    }

    fun canWriteToExternalHardDrive(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    /**
     * Throws if the video_url string plus the tag does not form a valid URL.
     */
    @Throws(MalformedURLException::class)
    fun downloadVideo(overrideFile: Boolean, context: Context, fileTag: String, position: Int) {

        // Cancels and dequeues any earlier task for this tag first, so at most one queued task
        // exists per tag.
        cancelAsyncTask(fileTag)

        // Without the permission, the listener gets ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED with
        // an explanation message, and nothing starts.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            val fileUrlContainer = "${context.getString(R.string.video_url)}$fileTag" + ".mp4"

            val fileName = context.getString(R.string.video_file_name) + fileTag + ".mp4"

            val sharedPropertiesTag = context.getString(R.string.video_file_size) + fileTag

            val sharedPreferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

            // The file under the app's external files directory that the task writes.
            val videoFile = getVideoFile(context, fileTag)

            // An existing file is kept unless overrideFile is true; the same status code as the
            // permission case is reported, with a different message.
            if (videoFile.exists() && !overrideFile) {
                _listener?.downloadFinishedWithCode(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED, position, context.getString(R.string.file_already_exists))
            } else {

                val url = URL(fileUrlContainer)

                val pullDown = PullDownAssetAsyncTask(context, url, fileName, sharedPropertiesTag, sharedPreferences) { assetCallBack ->

                    if (assetCallBack.didSucceed) {
                        // Drops the finished task from the queue, so hasTaskBeenInitialized
                        // returns false for this tag afterwards.
                        cancelAsyncTask(fileTag)
                        _listener?.downloadFinishedWithCode(AssetDownloadStatus.DOWNLOADED, position, context.getString(R.string.success))
                    } else if (!assetCallBack.didSucceed) {
                        _listener?.downloadFinishedWithCode(AssetDownloadStatus.ERROR, position, assetCallBack.errorMessage)
                        // An error message equal to this out-of-space text cancels every queued
                        // download and clears their streamed content.
                        if (assetCallBack.errorMessage == "write failed: ENOSPC (No space left on device)") {
                            cancelAndRemoveAllDownloads()
                        }
                    }
                }

                // The position is attached to the task so that progressUpdateFor can report which
                // list item is advancing.
                pullDown.setListenerAndPosition(this, position)
                pullDown.execute("")
                _videoDownloadQue.add(AsyncQueItem(fileTag, pullDown))
            }
        } else {
            _listener?.downloadFinishedWithCode(AssetDownloadStatus.ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED, position, context.getString(R.string.explanation_for_request_permission_VIDEOS))
        }
    }

    internal fun cancelAsyncTask(fileTag: String) {
        getAsyncTask(fileTag)?.let {
            it.asyncTask.cancel(true)
            _videoDownloadQue.remove(it)
        }
    }

    internal fun cancelAndRemoveAllDownloads() {
        // Walks backwards so that removeAt does not shift the indices still to be visited.
        for (i in _videoDownloadQue.lastIndex downTo 0) {
            val queueItem = _videoDownloadQue[i]
            queueItem.asyncTask.cancel(true)
            queueItem.asyncTask.deleteContentFromStream()
            _videoDownloadQue.removeAt(i)
        }
    }

    override fun progressUpdateFor(position: Int) {
        _listener?.progressUpdateFor(position)
    }

    fun hasTaskBeenInitialized(fileTag: String): Boolean {
        return getAsyncTask(fileTag) != null
    }

    private fun getAsyncTask(fileTag: String) : AsyncQueItem? {
        _videoDownloadQue.forEach {
            if (it.fileTag == fileTag) {
                return it
            }
        }
        return null
    }
    //endregion

    interface VideoDownLoadInterface {
        fun downloadFinishedWithCode(status: AssetDownloadStatus, position: Int, errorMessage: String?)
        fun progressUpdateFor(position: Int)
    }
}
