package edu.talrorex.connectingtomyfuture.api_calls

import android.os.AsyncTask
import android.util.Log

import java.net.URL

/**
 * Reads the store page at urlString and hands the version shown next to "Current Version" to
 * callBack on the main thread, or null when the page can't be read or shows none.
 */
class GooglePlayVersionControlAsyncTask(private val urlString: String, internal val callBack: (String?) -> Unit) : AsyncTask<String, Void, String?>() {

    override fun doInBackground(vararg params: String): String? {
        return try {
            val page = URL(urlString).readText()
            // The version is the first text after the label that starts with a digit, e.g.
            // <div>Current Version</div><span>1.2</span> gives 1.2.
            Regex("Current Version.*?>\\s*(\\d[^<\\s]*)", RegexOption.DOT_MATCHES_ALL).find(page)?.groupValues?.get(1)
        } catch (e: Exception) {
            // Any failure while fetching or matching, such as a bad URL or no network, ends in
            // null, so the callback receives null rather than the task throwing.
            Log.d("devtag", "error reading the store page: $e")
            null
        }
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // onPostExecute runs on the main thread, so callBack may touch views directly.
        callBack.invoke(result)
    }
}
