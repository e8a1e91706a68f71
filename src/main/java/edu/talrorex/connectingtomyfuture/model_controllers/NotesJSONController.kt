/*
 * Keeps all notes as one JSON document in a private SharedPreferences entry, grouped by page.
 * Every public operation reads the whole document through fetchAllNotes, changes the lists in
 * memory and writes the whole document back through replaceAndPersist, so no state is kept between
 * calls. Saving keeps the notes within a page newest first and the pages in ascending page number.
 * Deleting a note keeps pages in their stored order and drops any page left with no notes.
 */
package edu.talrorex.connectingtomyfuture.model_controllers

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.models.Note
import edu.talrorex.connectingtomyfuture.models.NotesJSONDictionary
import edu.talrorex.connectingtomyfuture.models.PagesNotes

import java.util.Calendar
import java.util.Date

object NotesJSONController {
    /**
     * Returns null when nothing is stored; otherwise it parses the stored string with Gson.
     */
    fun fetchAllNotes(context: Context): NotesJSONDictionary? {
        val gson = Gson()
        val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

        // Because of this sentinel, a stored value that is literally the text null also reads as
        // no notes.
        val defaultValue = "null"
        val allNotesJSON = sharedPref.getString(context.getString(R.string.savedNotes), defaultValue)

        if (allNotesJSON == defaultValue) {
            return null
        }
        try {
            return gson.fromJson(allNotesJSON, NotesJSONDictionary::class.java)
        } catch (ex: Error) {return null}
    }

    /**
     * Scans the pages in order and returns the first entry whose number matches; returns null when
     * nothing is stored or no page matches.
     */
    fun fetchNotesForPage(context: Context, page: Int): PagesNotes? {
        val jsonAllNotes = fetchAllNotes(context) ?: return null
        for (pageOfNotes in jsonAllNotes.dictionary) {
            if (pageOfNotes.pageNumber == page) {
                return pageOfNotes
            }
        }
        return null
    }

    /**
     * Returns the result of replaceAndPersist. For example, with pages 2 and 5 stored, saving to
     * page 3 appends a new entry, and the page sort places it between them.
     */
    fun saveNoteForPage(context: Context, page: Int, date: Date, body: String): Boolean {
        var jsonAllNotes = fetchAllNotes(context)

        if (jsonAllNotes == null) {
            // With nothing stored yet, the document starts with only this page, holding only this
            // note.
            jsonAllNotes = NotesJSONDictionary(arrayListOf(PagesNotes(page, arrayListOf(Note(page, date, body)))))
            return replaceAndPersist(context, jsonAllNotes)
        } else {
            for (pageNotes in jsonAllNotes.dictionary) {
                if (pageNotes.pageNumber == page) {
                    val indexOfPageNotes = jsonAllNotes.dictionary.indexOf(pageNotes)
                    if (indexOfPageNotes == -1) {return false}

                    pageNotes.notes.add(Note(page, date, body))
                    // Sorting the page's notes in place by date puts the new note first, unless an
                    // existing note has a later date.
                    val updatedPageNotes = orderNotesWithin(pageNotes)
                    jsonAllNotes.dictionary.removeAt(indexOfPageNotes)
                    // Moving the entry to the end is undone by the page sort below, which restores
                    // ascending page order.
                    jsonAllNotes.dictionary.add(updatedPageNotes)

                    return replaceAndPersist(context, orderPageNotesWithin(jsonAllNotes))
                }
            }

            jsonAllNotes.dictionary.add(PagesNotes(page, arrayListOf(Note(page, date, body))))
            return replaceAndPersist(context, orderPageNotesWithin(jsonAllNotes))
        }
    }

    /**
     * Pretty-printed JSON replaces the whole stored value. apply updates the in-memory preferences
     * at once and writes to disk in the background, so a following fetchAllNotes already sees the
     * change.
     */
    private fun replaceAndPersist(context: Context, newNotesJSONDictionary: NotesJSONDictionary): Boolean {
        val gson = GsonBuilder().setPrettyPrinting().create()
        try {
            val newNotesDictionaryJSON = gson.toJson(newNotesJSONDictionary).toString()

            val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putString(context.getString(R.string.savedNotes), newNotesDictionaryJSON)
                apply()
            }
            return true
        } catch (ex: Error) {return false}
    }

    /**
     * Matches the page by number and the note by equals. Returns false when nothing is stored,
     * when the first page with that number doesn't hold the note, or when no page matches.
     */
    fun deleteNoteAtPage(context: Context, noteToDelete: Note, page: Int): Boolean {
        val notesJSONDictionary = fetchAllNotes(context) ?: return false
        for (pageNotes in notesJSONDictionary.dictionary) {
            val pageIndex = notesJSONDictionary.dictionary.indexOf(pageNotes)
            if (pageIndex == -1) {return false}

            if (pageNotes.pageNumber == page) {
                for (note in pageNotes.notes) {
                    if (note == noteToDelete) {
                        val indexOfNote = pageNotes.notes.indexOf(note)
                        if (indexOfNote == -1) {
                            return false
                        }
                        pageNotes.notes.removeAt(indexOfNote)
                        // Removing the entry and reinserting it at pageIndex leaves a page that
                        // still has notes where it was, so no re-sort is needed.
                        notesJSONDictionary.dictionary.removeAt(pageIndex)
                        // Pages without notes are dropped; others keep their position
                        if (pageNotes.notes.size > 0) {
                            notesJSONDictionary.dictionary.add(pageIndex, pageNotes)
                        }
                        return replaceAndPersist(context, notesJSONDictionary)
                    }
                }
                return false
            }
        }
        return false
    }

    /**
     * Sorts the list in place by page number and returns the same object. The sort is stable, so
     * entries with equal numbers keep their relative order.
     */
    private fun orderPageNotesWithin(notesDictionary: NotesJSONDictionary): NotesJSONDictionary {
        notesDictionary.dictionary.sortWith(compareBy { it.pageNumber })
        return notesDictionary
    }

    /**
     * Sorts the notes in place, newest date first, and returns the same object it was given.
     */
    private fun orderNotesWithin(pageNotes: PagesNotes): PagesNotes {
        val sortedNotes = pageNotes.notes
        if (sortedNotes.size > 1) {
            sortedNotes.sortWith(compareByDescending { it.date })
        }
        return pageNotes
    }

    /**
     * Removes only the first entry for the page, then persists. Returns false when nothing is
     * stored or the page has no entry.
     */
    fun deletAllNotesFor(context: Context, page: Int): Boolean {
        val notesJSONDictionary = fetchAllNotes(context) ?: return false
        val dictionary = notesJSONDictionary.dictionary
        for (pageNotes in dictionary) {
            if (pageNotes.pageNumber == page) {
                val indexOfNotesForPage = dictionary.indexOf(pageNotes)
                if (indexOfNotesForPage == -1) {
                    return false
                }
                dictionary.removeAt(indexOfNotesForPage)
                notesJSONDictionary.dictionary = dictionary
                return replaceAndPersist(context, notesJSONDictionary)
            }
        }
        return false
    }

    /**
     * Removes only the notes key and leaves other values in the same preferences file. commit
     * writes synchronously, and the method returns true whatever commit reports.
     */
    fun removeSharedPreference(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            remove(context.getString(R.string.savedNotes))
            commit()
        }
        return true
    }

    // Fills pages 1 to 201 with generated notes
    fun saveNoteToEveryPage(context: Context, numberOfNotesPerPage: Int) {
        // Each saveNoteForPage call reads, parses, sorts and rewrites the whole document, so 3
        // notes per page means 603 full round trips. Every note is stamped with the current time.
        for (i in 1..201) {
            for (note in 1..numberOfNotesPerPage) {
                saveNoteForPage(context, i, Calendar.getInstance().time, "note $note for page $i")
            }
        }
    }
}
