/*
 * Downloads one file from assetURL into the app's external files directory, records its size in
 * shared preferences, and reports progress and the outcome back to callers. The constructor
 * resolves the target path once. doInBackground streams the body in 1024-byte chunks and publishes
 * percentages, which onProgressUpdate forwards to a listener as the item's position.
 * setListenerAndPosition must be called before progress starts for any updates to reach a
 * listener. onPostExecute wraps the boolean result and any caught error text in an AssetCallback.
 */
package edu.talrorex.connectingtomyfuture.api_calls

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.util.Log

import edu.talrorex.connectingtomyfuture.models.AssetCallback

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class PullDownAssetAsyncTask(context: Context, private val assetURL: URL, assetPath: String,
                             private val assetFileSizePreference: String, private val sharedPref: SharedPreferences,
                             internal val callBack:(AssetCallback) -> Unit)
    : AsyncTask<String, Int, Boolean>() {

    private val filePath: String?

    init {
        // getExternalFilesDir returns null when shared storage is unavailable; a null path makes
        // the download return false and makes deleteContentFromStream do nothing.
        filePath = if(context.getExternalFilesDir(null) != null) {
            context.getExternalFilesDir(null)?.absolutePath + "/" + assetPath
        } else {
            null
        }
    }

    private var hasTaskStarted: Boolean = false



    private var errorMessage: String? = null




    //::Variables to pass back the position and progress to the listening object
    interface PullDownAsyncTaskProgressInterface {
        fun progressUpdateFor(position: Int)
    }

    private var _listener: PullDownAsyncTaskProgressInterface? = null
    private var _position: Int = 0
    fun setListenerAndPosition(listener: PullDownAsyncTaskProgressInterface, position: Int) {
        _listener = listener
        _position = position
    }

    //Used to check if the last progress update was different.
    private var _lastProgress: Int = 0

    //::END


    override fun doInBackground(vararg params: String?): Boolean {
        hasTaskStarted = true
        //Without a file path there is nowhere to save the download
        if(filePath == null) {
            return false
        }

        var output: FileOutputStream? = null
        var input: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            connection = assetURL.openConnection() as HttpURLConnection

            connection.connectTimeout = 20000
            connection.connect()

            // contentLength is -1 when the server sends no length; the size read is then stored
            // once the body has ended.
            val contentLength = connection.contentLength

            val editor = sharedPref.edit()
            // With no declared length this stores -1 until the loop ends and the real byte count
            // replaces it.
            editor.putLong(assetFileSizePreference, contentLength.toLong())
            editor.apply()
            // download the file
            input = connection.inputStream
            output = FileOutputStream(filePath)

            val data = ByteArray(1024)
            var total: Long = 0
            var count: Int

            while (true) {

                count = input.read(data)

                if (count == -1) {
                    break
                }

                // A cancelled task returns false without writing the last chunk read, leaving a
                // partial file. AsyncTask then calls onCancelled rather than onPostExecute, so
                // callBack is not invoked.
                if (isCancelled()) {
                    input.close()
                    return false
                }

                total += count
                // publishing the progress....
                if (contentLength > 0) {
                    // total is a Long, so total * 100 cannot overflow Int; e.g. 512 of 2048 bytes
                    // publishes 25.
                    publishProgress(((total * 100) / contentLength).toInt())
                }
                output.write(data, 0, count)
            }

            if (contentLength < 0) {
                sharedPref.edit().putLong(assetFileSizePreference, total).apply()
                return true
            }

            // Success means exactly the declared number of bytes arrived; a body cut short gives
            // false.
            return total.toInt() == contentLength

        } catch (e: Exception) {
            if (e.message != null) { Log.e("devtag", e.message!!) }
            // This is the only place errorMessage is set, so a false result with a null message
            // means a missing path or a length mismatch.
            errorMessage = e.localizedMessage
            return false
        } finally {
            try {
                output?.close()
                input?.close()
                connection?.disconnect()
            } catch (e: Exception){
                Log.d("devtag", "error closing input or output")
            }
        }
    }


    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        val percent: Int = values[0] ?: 0

        //Pass back the progress and the position of the item
        if (percent > 0 && percent != _lastProgress) {
            Log.d("devtag", "progress update ${percent}%")
            _listener?.progressUpdateFor(_position)
        }

        _lastProgress = percent

    }

    fun deleteContentFromStream() {
        if(filePath == null) {
            return
        } else {
            val file: File = File(filePath)
            file.delete()
        }
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)

        callBack.invoke(AssetCallback(result, errorMessage))

    }



}
