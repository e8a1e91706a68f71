/*
 * Serializable pair of a video's title and name, without a type.
 */
package edu.talrorex.connectingtomyfuture.models

import java.io.Serializable

data class VideoListItem(
    val title: String,
    val name: String
) : Serializable
