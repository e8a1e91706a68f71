/*
 * Shows a fixed list of videos in a vertical RecyclerView with dividers, and opens VideoPlayer for
 * a chosen item with that item's name as an extra. onCreate reads optional extras, sets up the
 * bottom navigation, builds the list and hands it to VideoAdapter along with this activity. The
 * bottom navigation opens search, the table of contents or notes, and onResume re-marks the videos
 * tab so it stays highlighted after returning here.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.videos

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.models.Section
import edu.talrorex.connectingtomyfuture.models.VideoListItem
import edu.talrorex.connectingtomyfuture.view_controllers.search.SearchRecyclerView
import edu.talrorex.connectingtomyfuture.view_controllers.toc.NotesScreen
import edu.talrorex.connectingtomyfuture.view_controllers.toc.TableOfContents

class VideoScreen : AppCompatActivity() {
    private var seguedFromSelf = false
    private lateinit var recyclerView: RecyclerView
    private var section: Section? = null
    private var listView: ListView? = null
    /**
     * Assigned only in setNavListeners, so onResume depends on onCreate having called that first;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var bottomNav: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_screen)
        // Must come after setContentView, because setNavListeners looks up the navigation view in
        // the inflated layout.
        setNavListeners()
        val bundle = intent.extras
        if (bundle != null) {
            seguedFromSelf = bundle.getBoolean("seguedFromSelf", false)
            section = bundle.getParcelable<Parcelable>("mySection") as? Section
        }
        recyclerView = findViewById(R.id.videoListView)
        // Vertical and not reversed, so the first array entry appears at the top.
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
        // Hard-coded list of 22 entries; adding or renaming a video means editing this array, and
        // each second string must match what the playback side expects for that video.
        val data = arrayOf<VideoListItem>(
            VideoListItem("The Servants Heart", "the_servants_heart"),
            VideoListItem("Personal Development", "personal_development"),
            VideoListItem("Soft Skills", "soft_skills"),
            VideoListItem("Emotional Economy", "henry_cole_dale_mercer_interview"),
            VideoListItem("How to Build Yourself as a Brand Part 1", "how_to_build_yourself_as_a_brand_part_1"),
            VideoListItem("How to Build Yourself as a Brand Part 2", "how_to_build_yourself_as_a_brand_part_2"),
            VideoListItem("Alan Brook Tool Bar", "Alan Brook-Tool Bar"),
            VideoListItem("Dale Mercer Color Bar", "Dale Mercer-Color Bar"),
            VideoListItem("Nora Ellis Wash House", "Nora Ellis- Wash House"),
            VideoListItem("Tom Castell Stylist Station", "Tom Castell_Stylist Station"),
            VideoListItem("Rita Halden Soft Skills", "Rita Halden- Soft Skills"),
            VideoListItem("Joan Tully Reservations", "Joan Tully-Reservations"),
            VideoListItem("Marcus Lowe", "CMTF Marcus Lowe_1"),
            VideoListItem("Clara Dunn Ashby", "CMTF Clara Dunn-Ashby_1"),
            VideoListItem("Iris Calder", "CMTF Iris Calder_1"),
            VideoListItem("Laura Fenwick", "CMTF Laura Fenwick_1"),
            VideoListItem("Owen Pratt", "CMTF Owen Pratt_1"),
            VideoListItem("Eddie R", "CMTF Eddie R-005_1"),
            VideoListItem("Megan Holt", "CMTF Megan Holt_1"),
            VideoListItem("Rita Halden", "CMTF Rita Halden_1"),
            VideoListItem("Victor Lane", "CMTF Victor Lane_1"),
            VideoListItem("Paula Greer", "CMTF Paula Greer_1")
        )
        val adapter = VideoAdapter(data, this)

        recyclerView.adapter = adapter

    }

    fun setNavListeners() {

        bottomNav = findViewById(R.id.bottomNavigationViewVideo)
        // Returning true marks the tapped item as selected. Search, book and notes each start a
        // new activity without finishing this one, so Back comes back here and onResume runs
        // again.
        bottomNav.setOnNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.action_search -> {
                    startActivity(Intent(this, SearchRecyclerView::class.java))
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_videos -> {
                    // This tab is already open, so it only accepts the selection and starts
                    // nothing.
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.action_book -> {
                    startActivity(Intent(this, TableOfContents::class.java))
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_notes -> {
                    startActivity(Intent(this, NotesScreen::class.java))
                    return@setOnNavigationItemSelectedListener true
                }

            }
            // Any other menu id is rejected, so the current selection stays unchanged.
            false
        }

    }

    /**
     * Setting selectedItemId fires the selection listener, which takes the action_videos branch
     * and starts no activity. This restores the highlight that a tap on another tab moved away.
     */
    override fun onResume() {
        super.onResume()

        //Select proper tab when back pressed or back button pressed.
        bottomNav.selectedItemId = R.id.action_videos


    }


    /**
     * Passes video.name under the "videoFileTag" key, so VideoPlayer must read that same key. This
     * activity stays on the back stack underneath the player.
     */
    fun videoItemViewTapped(video: VideoListItem) {
        val intent = Intent(this, VideoPlayer::class.java)
        intent.putExtra("videoFileTag", video.name)

        startActivity(intent)

    }
}
