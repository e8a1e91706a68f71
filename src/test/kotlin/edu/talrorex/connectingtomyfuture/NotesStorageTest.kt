/*
 * Checks how NotesJSONController stores notes. Pages are kept in ascending page order and notes
 * newest first. The tests cover lookups, single and per-page deletion, clearing everything, and
 * bulk seeding.
 */
package edu.talrorex.connectingtomyfuture

import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.models.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotesStorageTest {

    /**
     * Flattens storage to each page number with its note bodies, or gives null when nothing is
     * stored.
     */
    private fun stored() = NotesJSONController.fetchAllNotes(app)?.dictionary?.map { page -> page.pageNumber to page.notes.map { it.body } }

    @Test
    fun notesAreSavedByPageInOrderFetchedAndDeleted() {
        assertNull(NotesJSONController.fetchAllNotes(app))
        assertTrue(NotesJSONController.saveNoteForPage(app, 5, Date(1_000), "first on 5"))
        NotesJSONController.saveNoteForPage(app, 2, Date(2_000), "on 2")
        NotesJSONController.saveNoteForPage(app, 5, Date(3_000), "second on 5")

        // Page 2 comes before page 5 although it was saved later, and page 5's later note comes
        // first.
        assertEquals(listOf(2 to listOf("on 2"), 5 to listOf("second on 5", "first on 5")), stored())
        assertEquals(Note(5, Date(1_000), "first on 5"), NotesJSONController.fetchNotesForPage(app, 5)!!.notes[1])
        assertNull(NotesJSONController.fetchNotesForPage(app, 3))

        assertTrue(NotesJSONController.deleteNoteAtPage(app, Note(5, Date(1_000), "first on 5"), 5))
        // Deleting the same note again returns false because it is already gone.
        assertFalse(NotesJSONController.deleteNoteAtPage(app, Note(5, Date(1_000), "first on 5"), 5))
        assertEquals(listOf(2 to listOf("on 2"), 5 to listOf("second on 5")), stored())

        assertTrue(NotesJSONController.deletAllNotesFor(app, 5))
        // Removing a page's notes a second time also reports false.
        assertFalse(NotesJSONController.deletAllNotesFor(app, 5))
        assertEquals(listOf(2 to listOf("on 2")), stored())

        assertTrue(NotesJSONController.removeSharedPreference(app))
        assertNull(NotesJSONController.fetchAllNotes(app))
    }

    @Test
    fun saveNoteToEveryPageFillsPagesOneTo201() {
        // With 1, each page from 1 to 201 gets exactly one note, the last reading note 1 for page
        // 201.
        NotesJSONController.saveNoteToEveryPage(app, 1)

        val pages = NotesJSONController.fetchAllNotes(app)!!.dictionary
        assertEquals((1..201).toList(), pages.map { it.pageNumber })
        assertEquals("note 1 for page 201", pages.last().notes.single().body)
    }
}
