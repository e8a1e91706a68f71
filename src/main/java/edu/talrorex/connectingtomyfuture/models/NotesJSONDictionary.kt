package edu.talrorex.connectingtomyfuture.models

/**
 * Every page's notes, in page order; stored as one JSON string.
 */
data class NotesJSONDictionary(
    var dictionary: ArrayList<PagesNotes>
)
