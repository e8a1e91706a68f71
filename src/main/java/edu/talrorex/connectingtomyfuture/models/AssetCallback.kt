package edu.talrorex.connectingtomyfuture.models

/**
 * Result of one asset download; errorMessage carries the failure text passed on to the listener.
 */
data class AssetCallback(
        val didSucceed: Boolean,
        val errorMessage: String?
)
