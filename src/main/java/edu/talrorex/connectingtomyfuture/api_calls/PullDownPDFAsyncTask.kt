package edu.talrorex.connectingtomyfuture.api_calls

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Same download as PullDownAssetAsyncTask, but it also records completion in
 * isDownloadCompletePreference and reports only a Boolean.
 */
class PullDownPDFAsyncTask(context: Context, private val assetURL: URL, private val assetPath: String, private val pdfFileSizePreference: String,
                           private val isDownloadCompletePreference: String, private val sharedPref: SharedPreferences, internal val callBack:(Boolean) -> Unit)
    : AsyncTask<String, Int, Boolean>() {

    private val filePath: String?

    init {

        filePath = if(context.getExternalFilesDir(null) != null) {
            context.getExternalFilesDir(null)?.absolutePath + "/" + assetPath
        } else {
            null
        }
    }

    override fun doInBackground(vararg params: String?): Boolean {
        //Without a file path there is nowhere to save the download
        if(filePath == null) {
            return false
        }
        //Getting the essential resources set up to actually go get those files
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            connection = assetURL.openConnection() as HttpURLConnection


            // connectTimeout is set before connect(), so it applies to this connection.
            connection.connectTimeout = 20000
            connection.connect()

            // A missing length gives -1; the size read is then stored once the body has ended.
            val contentLength = connection.contentLength
            //I take the length out of the connection, and put it in the shared preference
            val editor = sharedPref.edit()
            editor.putLong(pdfFileSizePreference, contentLength.toLong())
            editor.apply()

            //I get the inputstream from the connection
            input = connection.inputStream
            //and write it out to a FileOutputStream
            output = FileOutputStream(filePath)

            val data = ByteArray(1024)
            var total: Long = 0
            var count: Int

            while (true) {

                count = input.read(data)

                if (count == -1) {
                    break
                }
                //Stop and clean up if the task was cancelled
                if (isCancelled()) {
                    input.close()
                    return false
                }

                total += count
                // publishing the progress....
                if (contentLength > 0) {
                    // Percent is worked out from total bytes, e.g. 300 of 1200 gives 25.
                    publishProgress(((total * 100) / contentLength).toInt())
                }
                output.write(data, 0, count)
            }

            if (contentLength < 0) {
                sharedPref.edit().putLong(pdfFileSizePreference, total).apply()
                return true
            }

            // total is cut down to Int, so files over Int.MAX_VALUE bytes cannot match.
            return total.toInt() == contentLength

        } catch (e: IOException) {
            Log.e("devtag", "Error:  " + e.message)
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

        Log.d("devtag", "progress update ${percent}%")
    }

    override fun onPostExecute(result: Boolean) {
        super.onPostExecute(result)

        // The flag is only ever written as true, so a failed retry leaves an earlier success in
        // place.
        if(result) {
            val editor = sharedPref.edit()
            editor.putBoolean(isDownloadCompletePreference, result)
            editor.apply()
        }

        callBack.invoke(result)
    }


}
