package edu.talrorex.connectingtomyfuture.models

import java.util.Date

/**
 * One note written on a page; notes compare by value.
 */
data class Note(
    val pageNumber: Int,
    val date: Date,
    val body: String
)
