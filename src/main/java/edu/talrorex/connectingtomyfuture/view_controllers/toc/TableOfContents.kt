/*
 * Shows a vertical list of book sections and opens the PDF viewer at a section's start page. On a
 * first launch it parses the bundled JSON book into MainSections; when the intent says it was
 * opened from itself, it lists the passed Section instead. A _canSegue flag blocks repeated
 * launches until onResume clears it, and the bottom bar starts the other top-level screens.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.toc

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.model_controllers.SectionJSONController
import edu.talrorex.connectingtomyfuture.models.MainSections
import edu.talrorex.connectingtomyfuture.models.Section
import edu.talrorex.connectingtomyfuture.view_controllers.pdf.PDFScreen
import edu.talrorex.connectingtomyfuture.view_controllers.search.SearchRecyclerView
import edu.talrorex.connectingtomyfuture.view_controllers.videos.VideoScreen

class TableOfContents : AppCompatActivity()
{
	private var section:Section? = null
	private lateinit var recyclerView: RecyclerView
	lateinit var bottomNav: BottomNavigationView
	private var mainSections:MainSections? = null
	/**
	 * When true the raw JSON is never parsed, so mainSections stays null and segueToNewActivity
	 * opens nothing.
	 */
	private var seguedFromSelf:Boolean = false
	/**
	 * Stops repeated taps from starting several PDF screens; it is cleared on a segue and restored
	 * in onResume or when no segue happens.
	 */
	private var _canSegue:Boolean = true

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_table_of_contents)
		// Must run before onResume, which reads the lateinit bottomNav.
		this.setNavListeners()

		val extras = intent.extras
		if (extras != null) {
			seguedFromSelf = extras.getBoolean("seguedFromSelf", false)
			section = extras.getParcelable<Parcelable>("mySection") as? Section
		}

		recyclerView = findViewById(R.id.tocRecyclerView)
		recyclerView.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
		val dividerItemDecoration = DividerItemDecoration(recyclerView.context,LinearLayoutManager.VERTICAL)
		recyclerView.addItemDecoration(dividerItemDecoration)

		if (!seguedFromSelf) {
			val rawBookJSON = resources.openRawResource(R.raw.connecting_to_my_future)
			val mainSections = SectionJSONController.fetchJSON(rawBookJSON)
			// A null result leaves the list without an adapter, so it stays empty.
			if (mainSections != null) {
				this.mainSections = mainSections
				val adapter = TOCRecyclerViewAdapter(mainSections, this)
				recyclerView.adapter = adapter
			}
		} else if (section != null) {
			val adapter = TOCRecyclerViewAdapter(section!!, this)
			recyclerView.adapter = adapter
		}
	}

	fun setNavListeners(){
		bottomNav = findViewById(R.id.bottomNavigationView)
		// The book item returns true without starting anything, since this screen is the book; the
		// other items open their screen on top of this one.
		bottomNav.setOnNavigationItemSelectedListener { item -> when (item.itemId){
			R.id.action_book -> true
			R.id.action_videos -> {
				val intent = Intent(this, VideoScreen::class.java)
				startActivity(intent)
				true
			}
			R.id.action_search -> {
				val intent = Intent(this, SearchRecyclerView::class.java)
				startActivity(intent)
				true
			}
			R.id.action_notes -> {
				val intent = Intent(this, NotesScreen::class.java)
				startActivity(intent)
				true
			}
			else -> false
		} }
	}

	override fun onResume() {
		super.onResume()
		// Re-highlights the book tab after returning from a screen the bar opened.
		bottomNav.selectedItemId = R.id.action_book
		_canSegue = true
	}

	fun segueToNewActivity (indexOfSelectedRow:Int)
	{
		if (!_canSegue) { return }
		_canSegue = false
		val ms = this.mainSections
		if (ms != null){
			val intent = Intent(this, PDFScreen::class.java)
			// indexOfSelectedRow must be a valid index into ms.sections or this throws; the page
			// passed on is that section's start.
			var start = ms.sections[indexOfSelectedRow].start
			intent.putExtra("mySection", this.section)
			intent.putExtra("pageNumber", start)
			startActivity(intent)
		} else {
			// Nothing was started, so the flag is restored for the next tap.
			_canSegue = true
		}
	}
}
