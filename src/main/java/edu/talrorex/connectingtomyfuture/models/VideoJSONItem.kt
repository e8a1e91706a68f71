/*
 * Serializable video entry with title, name and type, which VideosJSONList writes into parcels.
 */
package edu.talrorex.connectingtomyfuture.models

import java.io.Serializable

data class VideoJSONItem(
    val title: String,
    val name: String,
    val type: String
) : Serializable
