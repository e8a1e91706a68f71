/*
 * Pairs a file tag with the PullDownAssetAsyncTask that fetches it.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import edu.talrorex.connectingtomyfuture.api_calls.PullDownAssetAsyncTask

data class AsyncQueItem(val fileTag:String, val asyncTask: PullDownAssetAsyncTask)
