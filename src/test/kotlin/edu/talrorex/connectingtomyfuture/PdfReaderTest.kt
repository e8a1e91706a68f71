/*
 * Drives the downloaded book in PDFScreen: rendering, page turning with its end stops, keeping the
 * page across recreation, and the per-page notes panel. The panel tests save, cancel and swipe
 * notes away, and one checks that the panel opens by itself. Screens open at a PDF page index
 * passed as pageNumber, and the subtitle names that page: index 9 is Page 1 and index 8 is
 * Preface. Each open and click idles the main looper, and the panel counts as open while its
 * layout height is above zero.
 */
package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.github.chrisbanes.photoview.PhotoView
import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PdfReaderTest {

    /**
     * The book file must be in place before each test, so the screen shows the reader rather than
     * download progress.
     */
    @Before
    fun bookDownloaded() = downloadBook()

    private fun open(pageNumber: Int, openNotesView: Boolean = false): PDFScreen {
        val intent = Intent(app, PDFScreen::class.java).putExtra("pageNumber", pageNumber).putExtra("openNotesView", openNotesView)
        val screen = Robolectric.buildActivity(PDFScreen::class.java, intent).setup().get()
        // Idles the main looper so work posted during setup finishes before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    private fun Activity.click(id: Int) {
        findViewById<Button>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val PDFScreen.subtitle get() = supportActionBar!!.subtitle.toString()
    /**
     * A height of 0 means the panel is closed.
     */
    private val PDFScreen.panelHeight get() = findViewById<LinearLayout>(R.id.pdfFragmentAddNoteLinearLayout).layoutParams.height
    private val PDFScreen.notes get() = findViewById<RecyclerView>(R.id.pdfFragmentNoteRecyclerView)
    private val PDFScreen.newNote get() = findViewById<EditText>(R.id.pdfFragmentNewNoteEditText)

    private fun PDFScreen.rows() = rowTexts(notes)

    @Test
    fun readerDrawsThePageAndMovesWithNextAndPrevious() {
        val screen = open(9)

        assertEquals("Page 1", screen.subtitle)
        val bitmap = (screen.findViewById<PhotoView>(R.id.pdfFragmentPhotoView).drawable as BitmapDrawable).bitmap
        // The page is drawn 900 px wide. Sampling every fifth pixel for black checks that
        // something was rendered rather than a blank bitmap.
        assertEquals(900, bitmap.width)
        assertTrue((0 until bitmap.width step 5).any { x -> (0 until bitmap.height step 5).any { y -> bitmap.getPixel(x, y) == Color.BLACK } })
        screen.click(R.id.pdfScreenNextButton)
        assertEquals("Page 2", screen.subtitle)
        screen.click(R.id.pdfScreenPreviousButton)
        // Two steps back from index 10 reach index 8, the Preface.
        screen.click(R.id.pdfScreenPreviousButton)
        assertEquals("Preface", screen.subtitle)
    }

    @Test
    fun firstAndLastPagesDisableTheirButton() {
        val first = open(0)
        assertFalse(first.findViewById<Button>(R.id.pdfScreenPreviousButton).isEnabled)
        assertTrue(first.findViewById<Button>(R.id.pdfScreenNextButton).isEnabled)

        // Index 19 is the last page, Page 11, ten pages after index 9.
        val last = open(19)
        assertEquals("Page 11", last.subtitle)
        assertTrue(last.findViewById<Button>(R.id.pdfScreenPreviousButton).isEnabled)
        assertFalse(last.findViewById<Button>(R.id.pdfScreenNextButton).isEnabled)
    }

    @Test
    fun afterRotationTheTurnedPageStaysAndTheButtonsStillTurnIt() {
        val controller = Robolectric.buildActivity(PDFScreen::class.java, Intent(app, PDFScreen::class.java).putExtra("pageNumber", 9)).setup()
        controller.get().click(R.id.pdfScreenNextButton)
        controller.get().click(R.id.pdfScreenNextButton)

        // recreate builds a new activity instance, as rotation does. Index 11 must carry over, and
        // the new instance's buttons must still turn pages.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Page 3", controller.get().subtitle)
        controller.get().click(R.id.pdfScreenNextButton)
        assertEquals("Page 4", controller.get().subtitle)
    }

    @Test
    fun notesPanelListsSavesAndDeletesThePagesNotes() {
        val screen = open(9)
        screen.click(R.id.pdfScreenAddNoteButton)
        assertTrue(screen.panelHeight > 0)
        assertEquals(listOf(text(R.string.noNotesPageSpecific)), screen.rows())
        // The note field takes input of the plain text class.
        assertEquals(InputType.TYPE_CLASS_TEXT, screen.newNote.inputType and InputType.TYPE_MASK_CLASS)

        screen.newNote.setText("Ask about evening classes")
        // Done saves the note to page 1, because index 9 is Page 1. It also lists the note under
        // the notes header and clears the field.
        screen.newNote.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf(text(R.string.notes), "Ask about evening classes"), screen.rows())
        assertEquals("Ask about evening classes", NotesJSONController.fetchNotesForPage(app, 1)!!.notes.single().body)
        assertEquals("", screen.newNote.text.toString())

        // Turning the page reloads the list for the new page, and coming back shows the saved note
        // again.
        screen.click(R.id.pdfScreenNextButton)
        assertEquals(listOf(text(R.string.noNotesPageSpecific)), screen.rows())
        screen.click(R.id.pdfScreenPreviousButton)
        assertEquals(listOf(text(R.string.notes), "Ask about evening classes"), screen.rows())

        // Swiping row 1, the note itself, deletes it from storage and brings back the placeholder.
        swipe(screen.notes, 1)
        assertEquals(listOf(text(R.string.noNotesPageSpecific)), screen.rows())
        assertNull(NotesJSONController.fetchNotesForPage(app, 1))
    }

    @Test
    fun emptyNoteIsNotSaved() {
        val screen = open(9)
        screen.click(R.id.pdfScreenAddNoteButton)

        // Done on an empty field stores nothing and keeps the placeholder row.
        screen.newNote.onEditorAction(EditorInfo.IME_ACTION_DONE)

        assertNull(NotesJSONController.fetchAllNotes(app))
        assertEquals(listOf(text(R.string.noNotesPageSpecific)), screen.rows())
    }

    @Test
    fun cancelClearsTheTextThenClosesThePanel() {
        val screen = open(9)
        screen.click(R.id.pdfScreenAddNoteButton)
        screen.newNote.setText("half a thought")

        // The first cancel only clears the text; the second, with the field already empty, closes
        // the panel, and nothing is saved either time.
        screen.click(R.id.pdfFragmentCancelNoteButton)
        assertEquals("", screen.newNote.text.toString())
        assertTrue(screen.panelHeight > 0)

        screen.click(R.id.pdfFragmentCancelNoteButton)
        assertEquals(0, screen.panelHeight)
        assertNull(NotesJSONController.fetchAllNotes(app))
    }

    @Test
    fun openedWithOpenNotesViewThePanelOpensByItself() {
        // The note is stored before the screen opens, so the panel that opens by itself lists it.
        NotesJSONController.saveNoteForPage(app, 1, Date(), "Bring the portfolio")

        val screen = open(9, openNotesView = true)
        drawFrame(screen)

        assertTrue(screen.panelHeight > 0)
        assertEquals(listOf(text(R.string.notes), "Bring the portfolio"), screen.rows())
    }
}
