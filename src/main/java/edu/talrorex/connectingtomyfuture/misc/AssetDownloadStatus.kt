package edu.talrorex.connectingtomyfuture.misc

/**
 * Enum system for representing the
 * Status of a downloaded asset task
 */
enum class AssetDownloadStatus{
    DOWNLOADED,
    ERROR,
    /**
     * One status covers both cases, so callers cannot tell them apart.
     */
    ALREADY_EXISTS_OR_PERMISSION_NOT_GRANTED
}
