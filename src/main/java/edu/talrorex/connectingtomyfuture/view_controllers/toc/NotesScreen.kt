/*
 * Activity that lists saved notes and links them to the PDF reader and, through a bottom
 * navigation bar, to the other main screens. onCreate sets up the navigation and the
 * RecyclerView's layout and spacing once. onResume reloads all notes from storage, installs a new
 * NotesRecyclerViewAdapter and replaces the swipe-to-delete helper, so changes made on other
 * screens show up on return. The adapter calls back into openPDFViewAt on a tap, and the canSegue
 * flag limits that to one PDF launch per resume.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.toc

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.RVItemVerticalSpace
import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import edu.talrorex.connectingtomyfuture.view_controllers.search.SearchRecyclerView
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoScreen
import edu.talrorex.connectingtomyfuture.misc.SwipeToDeleteCallback

class NotesScreen : AppCompatActivity() {

    /**********************************************************************************************************/
    /***************************************************** VARIABLES ******************************************/
    /**********************************************************************************************************/
    lateinit var bottomNav: BottomNavigationView
    /**
     * Set to false by the first openPDFViewAt and back to true in onResume, so quick repeated taps
     * start only one PDFScreen.
     */
    private var canSegue = true
    /**
     * Kept so onResume can detach the previous helper before attaching a new one; without that,
     * each resume would add another swipe handler to the same list.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    //enables/disables segue to next activity
    //notesrecyclerviewadapter: itemtouchhelper


    /**********************************************************************************************************/
    /************************************************** OVERRIDDEN METHODS ************************************/
    /**********************************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes_screen)
        // Must run here because bottomNav is lateinit and onResume, which always follows onCreate,
        // reads it.
        this.setNavListeners()

        //setup recyclerview
        findViewById<RecyclerView>(R.id.notesScreenRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) //setup layoutManager
        val myItemDecorator = RVItemVerticalSpace() //decorator
        // Puts a spacing of 10 between rows, in whatever unit RVItemVerticalSpace uses.
        myItemDecorator.verticalSpacingDecoration(10) //set verticalSpacing
        findViewById<RecyclerView>(R.id.notesScreenRecyclerView).addItemDecoration(myItemDecorator) //add space
    }
    //remove swipe
    override fun onResume() {
        super.onResume()
        // Marks the Notes tab as current when returning from another screen; the listener's branch
        // for this item does nothing, so no activity starts.
        bottomNav.selectedItemId = R.id.action_notes
        canSegue = true
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = null
        // Fresh data on each resume, so notes changed on the PDF screen appear here; a null result
        // is shown by the adapter as the placeholder row.
        val dataList = NotesJSONController.fetchAllNotes(this)//dataList is NotesJSONDictionary
        val adapter = NotesRecyclerViewAdapter(this, dataList, this)//adapter
        findViewById<RecyclerView>(R.id.notesScreenRecyclerView).adapter = adapter

        val swipeHandler = object: SwipeToDeleteCallback(this) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The adapter maps the position back to a page and a note; swiping a header
                // deletes nothing.
                adapter.removeAt(viewHolder.adapterPosition)
            }
        }
        itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper!!.attachToRecyclerView(findViewById<RecyclerView>(R.id.notesScreenRecyclerView))
    }


    /**********************************************************************************************************/
    /******************************************************** METHODS *****************************************/
    /**********************************************************************************************************/
    fun setNavListeners() {
        bottomNav = findViewById(R.id.bottomNavigationViewNotes)
        bottomNav.setOnNavigationItemSelectedListener {
            // Returning true marks the tapped item as selected. The Notes item is this screen, so
            // its branch only returns true.
            when (it.itemId) {
                R.id.action_book -> {
                    startActivity(Intent(this, TableOfContents::class.java))
                    true
                }
                R.id.action_notes -> {
                    true
                }
                R.id.action_search -> {
                    startActivity(Intent(this, SearchRecyclerView::class.java))
                    true
                }
                R.id.action_videos -> {
                    startActivity(Intent(this, VideoScreen::class.java))
                    true
                }
                else -> false
            }
        }
    }

    fun openPDFViewAt(pageNumber: Int) {
        // Blocks further launches until onResume resets the flag.
        if (!canSegue) return
        canSegue = false
        val intent = Intent(this, PDFScreen::class.java)
        // PDFScreen receives openNotesView set to true, along with the page number passed in by
        // the adapter.
        intent.putExtra("openNotesView", true)
        intent.putExtra("pageNumber", pageNumber)

        startActivity(intent)
    }

}
