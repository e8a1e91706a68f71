/*
 * Turns saved notes, grouped by page, into one flat list of rows for a RecyclerView. Each page
 * gives a header row followed by one row per note, and a null or empty collection gives a single
 * placeholder row. getItemCount, getItemViewType, findCorrectNote and findCorrectIndexOf each walk
 * the pages in the same order with a counter, so a position maps to the same header or note in all
 * four; changing the row order in one means changing all of them. A header's view type is its page
 * number. Tapping a note opens the PDF through NotesScreen, and removeAt deletes a note through
 * NotesJSONController and then reloads the list.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.toc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.misc.DATA_VIEW_TYPE
import edu.talrorex.connectingtomyfuture.misc.NO_DATA_VIEW_TYPE
import edu.talrorex.connectingtomyfuture.model_controllers.NotesJSONController
import edu.talrorex.connectingtomyfuture.models.Note
import edu.talrorex.connectingtomyfuture.models.NotesJSONDictionary

/**
 * dataList is a var because removeAt replaces it with notes freshly fetched from storage; context
 * is used for storage calls, parentActivity for strings and navigation.
 */
class NotesRecyclerViewAdapter (private val context: Context, private var dataList: NotesJSONDictionary?, private val parentActivity: NotesScreen) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**************************************************************************************************************************************************/
    /***************************************************************** OVERRIDDEN METHODS *************************************************************/
    /**************************************************************************************************************************************************/
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branches on the holder class built in onCreateViewHolder, so the branch taken follows
        // the view type chosen for this position.
        when (holder) {
            is ViewHolder -> {
                // Only note positions yield a Note; on null the views are not filled.
                val note = findCorrectNote(position)
                if (note != null) {
                    holder.contentTextView.text = note.body
                    holder.dateTextView.text = note.date.toString()
                }
            }
            is ViewHeader -> {
                // For a header position getItemViewType returns the page number, so a header for
                // page 7 reads the page string followed by 7.
                val header = parentActivity.getString(R.string.page) + this.getItemViewType(position)
                holder.headerTextView.text = header
            }
            is NoDataCell -> {
                holder.noDataTextView.text = parentActivity.getString(R.string.noNotes)
            }
        }
    }
    /**
     * Any view type other than the two constants is treated as a page header, because header view
     * types are page numbers.
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //view types
//        -5: note cell
//        -4: no data cell
//        otherwise: page header (the view type is the page number)
        return when (viewType) {
            DATA_VIEW_TYPE -> {
                val view: View = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_item, group, false)
                val holder = ViewHolder(view)
                view.setOnClickListener {
                    // The position is read when the row is tapped, not when the holder is created,
                    // so a holder that moved after a deletion still finds the note it now shows.
                    val note = findCorrectNote(holder.adapterPosition)
                    if (note != null)
                        // The activity receives the note's page number plus 8, not the raw page
                        // number.
                        parentActivity.openPDFViewAt(note.pageNumber + 8)
                }
                holder
            }
            NO_DATA_VIEW_TYPE -> {
                val view: View = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_empty_cell, group, false)
                NoDataCell(view)
            }
            else -> {
                val view: View = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_header, group, false)
                ViewHeader(view)
            }
        }
    }
    override fun getItemCount(): Int {
        // Counts one row per page plus one per note: pages holding 2 and 1 notes give 2 + 3 = 5. A
        // page with no notes still adds its header. Null or empty data gives 1, for the
        // placeholder row.
        if (dataList != null && dataList!!.dictionary.isNotEmpty()) {
            var count = 0
            for (element in dataList!!.dictionary.indices) {
                count++ //headers
                val notesForPage = dataList!!.dictionary[element]
                for (index in notesForPage.notes.indices)
                    count++
            }
            return count
        }
        return 1
    }
    override fun getItemViewType(position: Int): Int {
        if (dataList != null && dataList!!.dictionary.isNotEmpty()) {
            // sum is pre-incremented before each comparison, so it starts at -1 to make the first
            // header position 0. With page 3 holding two notes and page 7 one note, positions 0 to
            // 4 give 3, DATA, DATA, 7, DATA.
            var sum = -1
            for (element in dataList!!.dictionary.indices) {
                val notesForPage = dataList!!.dictionary[element]
                if (++sum == position) return notesForPage.pageNumber
                for (index in notesForPage.notes.indices) {
                    if (++sum == position) return DATA_VIEW_TYPE
                }
            }
        }
        // Reached for null or empty data, giving the placeholder row, and for any position past
        // the last note.
        return NO_DATA_VIEW_TYPE
    }


    /**************************************************************************************************************************************************/
    /*************************************************************************** VIEW HOLDER **********************************************************/
    /**************************************************************************************************************************************************/
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val contentTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewNoteTextView)
        val dateTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewDateTextView)
    }
    inner class NoDataCell(itemView: View): RecyclerView.ViewHolder(itemView) {
        val noDataTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewNODATATextView)
    }
    inner class ViewHeader(itemView: View): RecyclerView.ViewHolder(itemView) {
        val headerTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewHeaderTextView)
    }


    /**************************************************************************************************************************************************/
    /*********************************************************************** FUNCTIONS ****************************************************************/
    /**************************************************************************************************************************************************/
    // this function NEEDS to emulate getItemViewType
    private fun findCorrectNote(position: Int): Note? {
        if (dataList == null)
            return null
        var sum = -1
        for (element in dataList!!.dictionary.indices) {
            // The header step bumps sum without comparing, so header positions never match and
            // return null; in the example above, position 4 gives page 7's first note.
            sum++ //headers
            val section = dataList!!.dictionary[element]
            for (index in section.notes.indices)
                if (++sum == position) {
                    return section.notes[index]
                }
        }
        return null
    }

    //onResume()
    fun removeAt(position: Int) {
        if (dataList == null) return
        // Both lookups walk the same rows; a header position gives null for both, and nothing is
        // deleted.
        val indexNote = findCorrectIndexOf(false, position)
        val indexPage = findCorrectIndexOf(true, position)
        if (indexNote != null && indexPage != null) {
            // The note is deleted from storage first, by note and page number; the in-memory list
            // changes only after the controller reports success.
            val isRemoved = NotesJSONController.deleteNoteAtPage(context, dataList!!.dictionary[indexPage].notes[indexNote], dataList!!.dictionary[indexPage].pageNumber)
            // On success, positions after the note shift, so the whole list is refreshed; on
            // failure only this row is refreshed, so the swiped row is redrawn in place.
            if (isRemoved) {
                // Reloading keeps the list in step with what was saved. If the reload gives null,
                // the note is removed from the cached list instead.
                val newDataList = NotesJSONController.fetchAllNotes(context)
                if (newDataList != null)
                    dataList = newDataList
                else
                    dataList!!.dictionary[indexPage].notes.removeAt(indexNote)
                notifyDataSetChanged()
            } else
                notifyItemChanged(position)
        }
    }
    /**
     * Same walk as findCorrectNote. With isPage true it returns the page's index in dictionary,
     * not its page number; otherwise it returns the note's index within that page. Header and
     * out-of-range positions give null.
     */
    private fun findCorrectIndexOf(isPage: Boolean, position: Int): Int? {
        if (dataList == null) return null
        var sum = -1
        for (element in dataList!!.dictionary.indices) {
            sum++ //headers
            val section = dataList!!.dictionary[element]
            for (index in section.notes.indices)
                if (++sum == position) {
                    return if (isPage)
                        element
                    else
                        index
                }
        }
        return null
    }
}
