/*
 * Lists search results over the app's bundled content and updates the list as the query changes.
 * onCreate loads the content JSON from a raw resource and shows the results for an empty query.
 * Each text change then swaps in a new adapter built from the new results. A tapped row calls
 * segueToPDFView, which opens the PDF screen at that result's page. A flag allows only one launch
 * until the activity resumes.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.search

import android.content.Intent
import android.os.Bundle
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.model_controllers.ContentJSONController
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.NotesScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoScreen

class SearchRecyclerView : AppCompatActivity() {

    private lateinit var searchRecyclerView : RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_recycler_view)

        setNavListeners()

        val rawJSON = resources.openRawResource(R.raw.connecting_to_my_future_content)
        // A failed load is only printed; the screen still builds with whatever searchForContent
        // returns.
        if (!ContentJSONController.fetchContentJSON(rawJSON)) {
            print("Fetch ContentJSON failed")
        }

        searchRecyclerView = findViewById(R.id.searchScreenRecyclerView)

        // Set up Layout Manager
        searchRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        // Display list or blank list if error searching
        val resultData = ContentJSONController.searchForContent("")
        // resultData may be null; the adapter then reports zero rows.
        searchRecyclerView.adapter = SearchResultRecyclerViewAdapter(resultData, this)
        searchRecyclerView.addItemDecoration(DividerItemDecoration(searchRecyclerView.context, DividerItemDecoration.VERTICAL))

        // Search for new content and return list if there is any data when user changes query text
        findViewById<SearchView>(R.id.searchScreenSearchBar).setOnQueryTextListener(object: SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit handling to the SearchView.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Only a string that is exactly one space is skipped; an empty string is searched
                // like the initial list, and other whitespace is searched as typed.
                if ((newText != null) && (newText != " ")) {
                    val searchResults = ContentJSONController.searchForContent(newText)
                    if (searchResults != null) {
                        // true removes and recycles the old adapter's views instead of reusing
                        // them with the new adapter.
                        searchRecyclerView.swapAdapter(SearchResultRecyclerViewAdapter(searchResults, this@SearchRecyclerView), true)
                    } else {
                        searchRecyclerView.swapAdapter(SearchResultRecyclerViewAdapter(null, this@SearchRecyclerView), true)
                    }
                    return true
                }
                return false
            }
        })
    }

    /**
     * Cleared on the first result tap so repeated taps cannot start several PDF screens; reset in
     * onResume.
     */
    private var _canSegue = true

    lateinit var bottomNav : BottomNavigationView
    fun setNavListeners() {
        bottomNav = findViewById(R.id.bottomNavigationViewSearch)
        // The search item returns true without starting anything; the other items start their
        // screens without finishing this one.
        bottomNav.setOnNavigationItemSelectedListener{ item ->
            when (item.itemId) {
                R.id.action_book -> {

                    startActivity(Intent(this, TableOfContents::class.java))

                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_search -> {

                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_notes -> {
                    startActivity(Intent(this, NotesScreen::class.java))

                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_videos -> {
                    startActivity(Intent(this, VideoScreen::class.java))

                    return@setOnNavigationItemSelectedListener true
                }
            }
            // An unknown item id returns false, so the tab is not shown as selected.
            false
        }
    }

    override fun onStart() {
        super.onStart()
        // Keeps the search field expanded rather than collapsed to an icon.
        findViewById<SearchView>(R.id.searchScreenSearchBar).isIconifiedByDefault = false
    }

    override fun onResume() {
        super.onResume()
        _canSegue = true
        // Reselects the search tab after returning; the listener then hits the action_search
        // branch and starts nothing.
        bottomNav.selectedItemId = R.id.action_search
    }

    fun segueToPDFView(page : Int) {
        if (!_canSegue) {
            return
        }

        _canSegue = false

        // Segue to PDF view
        val intent = Intent(this, PDFScreen::class.java)
        intent.putExtra("pageNumber",page) // For selecting a page
        startActivity(intent)
    }
}
