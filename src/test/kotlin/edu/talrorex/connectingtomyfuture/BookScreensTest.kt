/*
 * Drives the table of contents, search, notes and bottom-bar screens under Robolectric, checking
 * what their lists show and which PDFScreen intent a tap starts. Each screen is built straight to
 * its resumed state, its RecyclerView is read through row helpers, and the started intent is taken
 * from the shadow's queue. Page numbers reach PDFScreen as the pageNumber extra, a PDF page index.
 * The snippet test calls ContentJSONController directly, and the notes test seeds storage through
 * NotesJSONController before the screen opens.
 */
package edu.talrorex.connectingtomyfuture

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import edu.talrorex.connectingtomyfuture.model_controllers.ContentJSONController
import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import edu.talrorex.connectingtomyfuture.view_controllers.search.SearchRecyclerView
import edu.talrorex.connectingtomyfuture.view_controllers.toc.NotesScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TOCTextView
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BookScreensTest {

    /**
     * setup() carries the activity through create, start, resume and visible, so its views exist
     * and are attached before the test reads them.
     */
    private fun <T : Activity> start(screen: Class<T>): T = Robolectric.buildActivity(screen).setup().get()

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Pops the next started intent from the shadow's queue and fails unless it targets PDFScreen,
     * so each call consumes one intent.
     */
    private fun openedPdf(from: Activity): Intent {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(PDFScreen::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun tableOfContentsListsTheSectionsAndOpensTheBookAtOne() {
        val toc = start(TableOfContents::class.java)
        val list = toc.list(R.id.tocRecyclerView)

        // Six sections in order; the second row, WHO AM I, is the one the lines below check.
        assertEquals(listOf("PREFACE", "WHO AM I", "SKILLS", "SOFT SKILLS", "CAREER PATHS", "MY FUTURE"), rowTexts(list))
        val row = rows(list)[1]
        val gradient = row.findViewById<ImageView>(R.id.tocRecyclerViewItemSectionImageView).background as GradientDrawable
        // Its image background is a two-colour gradient, and its text view holds row index 1.
        assertArrayEquals(intArrayOf(Color.parseColor("#d41b7d"), Color.parseColor("#3e9dcb")), gradient.colors)
        assertEquals(1, row.findViewById<TOCTextView>(R.id.tocRecyclerViewItemSectionNameTextView).position)

        // Tapping that row opens the book at PDF page index 9, sent as the pageNumber extra.
        row.performClick()
        assertEquals(9, openedPdf(toc).getIntExtra("pageNumber", -1))
    }

    @Test
    fun tableOfContentsInSpanishListsTheSecondEntry() {
        // The default locale is switched to Spanish and put back in finally, so later tests in the
        // same JVM keep the original.
        val before = Locale.getDefault()
        Locale.setDefault(Locale("es", "ES"))
        try {
            val toc = start(TableOfContents::class.java)

            assertEquals("PREFACIO", rowTexts(toc.list(R.id.tocRecyclerView)).first())
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test
    fun searchListsThePagesHoldingTheWordAndOpensOne() {
        val search = start(SearchRecyclerView::class.java)
        val list = search.list(R.id.searchScreenRecyclerView)

        search.findViewById<SearchView>(R.id.searchScreenSearchBar).setQuery("SOFT SKILLS", false)
        assertEquals(listOf("Soft Skills"), rowTexts(list))
        // The query is upper case, yet the row title and the highlighted text keep the page's own
        // casing, so matching ignores case and the span covers the page text rather than the
        // query.
        val snippet = rows(list)[0].findViewById<TextView>(R.id.searchResultRecyclerViewItemContextTextView).text as Spanned
        val match = snippet.getSpans(0, snippet.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.parseColor("#0096FF"), match.foregroundColor)
        assertEquals("Soft skills", snippet.subSequence(snippet.getSpanStart(match), snippet.getSpanEnd(match)).toString())

        rows(list)[0].performClick()
        // The matching page is PDF page index 13.
        assertEquals(13, openedPdf(search).getIntExtra("pageNumber", -1))

        search.findViewById<SearchView>(R.id.searchScreenSearchBar).setQuery("zebra", false)
        // A word found on no page empties the list instead of keeping the previous result.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun snippetKeepsAtMostThirtyCharactersEitherSideOfTheMatch() {
        // Loads the book's text from the raw resource first, so searchForContent has pages to
        // match.
        ContentJSONController.fetchContentJSON(app.resources.openRawResource(R.raw.connecting_to_my_future_content))

        // page 11: "Hard skills are learned by practice: cutting, colouring and styling take many hours of training."
        val atStart = ContentJSONController.searchForContent("hard")!!.single().content
        // Content holds before, match and after, each side cut to 30 characters. Here the match
        // opens the page, so before is empty and after holds the 30 characters that follow Hard.
        assertEquals(listOf("", "Hard", " skills are learned by practic"), atStart.toList())
        val atEnd = ContentJSONController.searchForContent("training")!!.single().content
        // Near the end only the closing period is left to follow the match, while before is again
        // exactly 30 characters.
        assertEquals(listOf("nd styling take many hours of ", "training", "."), atEnd.toList())
        val inMiddle = ContentJSONController.searchForContent("cutting")!!.single().content
        assertEquals(listOf("ills are learned by practice: ", "cutting", ", colouring and styling take m"), inMiddle.toList())
        // An empty query gives null, not an empty list.
        assertNull(ContentJSONController.searchForContent(""))
    }

    @Test
    fun notesScreenListsNotesByPageDeletesBySwipeAndOpensTheirPage() {
        // Notes are saved out of page order and out of date order, so the list's sorting is what
        // gets checked.
        NotesJSONController.saveNoteForPage(app, 3, Date(1_000_000), "older on 3")
        NotesJSONController.saveNoteForPage(app, 1, Date(2_000_000), "on 1")
        NotesJSONController.saveNoteForPage(app, 3, Date(3_000_000), "newer on 3")
        val notes = start(NotesScreen::class.java)
        val list = notes.list(R.id.notesScreenRecyclerView)

        // Pages ascend, each led by a Page N header row and followed by its notes, newest first.
        assertEquals(listOf("Page 1", "on 1", "Page 3", "newer on 3", "older on 3"), rowTexts(list))

        // Row 1 is a note, not a header; tapping it opens PDF page index 9, which is page 1, with
        // openNotesView set.
        rows(list)[1].performClick()
        val intent = openedPdf(notes)
        assertEquals(9, intent.getIntExtra("pageNumber", -1))
        assertTrue(intent.getBooleanExtra("openNotesView", false))

        // Swiping away page 1's only note also removes its header row and leaves nothing stored
        // for that page.
        swipe(list, 1)
        assertEquals(listOf("Page 3", "newer on 3", "older on 3"), rowTexts(list))
        assertNull(NotesJSONController.fetchNotesForPage(app, 1))
    }

    @Test
    fun notesScreenWithoutNotesShowsTheNoNotesRow() {
        // With nothing stored, the list shows a single placeholder row rather than staying empty.
        assertEquals(listOf(text(R.string.noNotes)), rowTexts(start(NotesScreen::class.java).list(R.id.notesScreenRecyclerView)))
    }

    @Test
    fun bottomBarOpensTheOtherThreeScreensAndNotItsOwn() {
        // Each tab id and the screen that tab should start.
        val screens = mapOf(
            R.id.action_book to TableOfContents::class.java, R.id.action_videos to VideoScreen::class.java,
            R.id.action_search to SearchRecyclerView::class.java, R.id.action_notes to NotesScreen::class.java)
        // Each screen's bottom bar has its own view id.
        val bars = mapOf(TableOfContents::class.java to R.id.bottomNavigationView, VideoScreen::class.java to R.id.bottomNavigationViewVideo,
            SearchRecyclerView::class.java to R.id.bottomNavigationViewSearch, NotesScreen::class.java to R.id.bottomNavigationViewNotes)
        for ((ownTab, screen) in screens) {
            val activity = start(screen)
            for ((tab, target) in screens) {
                // Setting selectedItemId fires the bar's listener. The screen's own tab must start
                // nothing and any other tab must start its screen; nextStartedActivity pops the
                // queue, so each check sees only what that selection started.
                activity.findViewById<BottomNavigationView>(bars.getValue(screen)).selectedItemId = tab
                assertEquals("$screen, tab of $target", if (tab == ownTab) null else target.name,
                    shadowOf(activity).nextStartedActivity?.component?.className)
            }
        }
    }
}
