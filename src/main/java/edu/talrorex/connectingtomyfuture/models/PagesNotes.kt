package edu.talrorex.connectingtomyfuture.models

/**
 * The notes of one page, newest first.
 */
data class PagesNotes(
    val pageNumber: Int,
    val notes: ArrayList<Note>
)
