/*
 * Sends one form-encoded POST to a fixed HTTPS endpoint on a background thread and hands the reply
 * text to the caller's callback on the main thread. The first argument given to execute is the
 * request body. doInBackground writes that body and reads the whole reply. onPostExecute then
 * passes callBack either that text or null on any failure.
 */
package edu.talrorex.connectingtomyfuture.api_calls

import android.os.AsyncTask
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.Charset

import javax.net.ssl.HttpsURLConnection

class MakeAPICallAsyncTask(internal val callBack:(String?) -> Unit) : AsyncTask<String, Void, String?>() {


    override fun doInBackground(vararg params: String): String? {

        val url = URL("https://api.school.example/")

        val conn: HttpsURLConnection = url.openConnection() as HttpsURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 60000
        conn.doOutput = true
        // Parameters are sent as the form-encoded request body
        val postData: String = params[0]
        val charset: Charset = Charset.forName("UTF-8")
        // Content-Length below uses this byte count, not the string length; e.g. a body of "a=é"
        // is 3 characters but 4 UTF-8 bytes.
        val postDataByte: ByteArray = postData.toByteArray(charset)

        conn.setRequestProperty("Content-Transfer-Encoding", "8bit")
        conn.setRequestProperty("Content-Length", postDataByte.size.toString())
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        try {
            val outputStream = DataOutputStream(conn.outputStream)
            outputStream.write(postDataByte)
            outputStream.flush()

            // For an HTTP error status, reading inputStream throws, which lands in the catch and
            // makes the task return null.
            val inputStream = BufferedInputStream(conn.inputStream)

            return readStream(inputStream)
        } catch (e: Exception) {
            Log.d("devtag", "error with doInBackground method MakeAPICallAsyncTask: " + e)
        } finally {
            conn.disconnect()
        }




        // Reached only when the try block threw.
        return null
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)


        //Return it to the calling function
        //YOU HAVE TO CHECK TO SEE IF IT IS NULL!!!
        if(result != null) {
            callBack.invoke(result)
        } else {
            callBack.invoke(null)
            Log.d("devtag", "UH OH, something went wrong with the callBackContext on ASYNCTASK")
        }


    }

    private fun readStream(inputStream: BufferedInputStream): String {
        return BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { it.readText() }
    }
}
