/*
 * Adapter for a RecyclerView that lists the notes of one PDF page, backed by a PagesNotes value
 * that may be null. getItemViewType picks the row kind, onCreateViewHolder inflates the matching
 * layout and onBindViewHolder fills it, shifting note indices by one for the header. removeAt
 * deletes a note through NotesJSONController, then reloads the page from storage and redraws the
 * list. dataList is the shared state, and only removeAt replaces or changes it.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.pdf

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
import edu.talrorex.connectingtomyfuture.models.PagesNotes

/**
 * Shows one page's notes: a header row followed by one row per note. When dataList is null the
 * list is a single "no notes" row instead.
 */
class PDFNotesRecyclerViewAdapter(private val context: Context, private var dataList: PagesNotes?, private var parentFragment: PDFRendererFragment): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PDFNotesRecyclerViewAdapter.ViewHeader) {
            holder.headerTextView.text = parentFragment.getString(R.string.notes)
        } else if (holder is PDFNotesRecyclerViewAdapter.ViewHolder) {
            // While dataList is null every row is the no-data type, so this branch leaves the text
            // unset rather than indexing a missing list.
            if (dataList != null) {
                // Row 0 is the header, so notes start at position 1
                val note: Note = dataList!!.notes[position-1]
                holder.contentTextView.text = note.body
                holder.dateTextView.text = note.date.toString()
            }
        } else if (holder is PDFNotesRecyclerViewAdapter.NoDataHolder) {
            holder.headerTextView.text = parentFragment.getString(R.string.noNotesPageSpecific)
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            NO_DATA_VIEW_TYPE -> {
                val view = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_empty_cell, group, false)
                NoDataHolder(view)
            }
            // Zero matches the header value returned by getItemViewType; any other type,
            // DATA_VIEW_TYPE included, falls through to a note row.
            0 -> {
                val view = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_header, group, false)
                ViewHeader(view)
            }
            else -> {
                val view = LayoutInflater.from(group.context).inflate(R.layout.notes_recycler_view_item, group, false)
                ViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (dataList != null) {
            // Three notes give four rows: the header at 0 and notes at positions 1 to 3.
            dataList!!.notes.size + 1
        } else {
            1
        }
    }

    /**
     * position is an adapter position of a note row, so it must be 1 or more and maps to
     * notes[position-1].
     */
    fun removeAt(position: Int) {
        if (dataList == null) {
            return
        }

        // Nothing is deleted while the parent fragment has no context.
        if (parentFragment.context == null) {
            return
        }

        val pageNumber = dataList!!.pageNumber
        if (NotesJSONController.deleteNoteAtPage(this.context, dataList!!.notes[position-1], pageNumber)) {
            // Reloading after a delete makes the list match what storage now holds; only when that
            // fetch returns null is the note removed from the local list instead.
            val fetch = NotesJSONController.fetchNotesForPage(this.context, pageNumber)
            if (fetch != null) {
                this.dataList = fetch
            } else if (this.dataList!!.notes.size > 1) {
                this.dataList!!.notes.removeAt(position-1)
            } else {
                // fetch is null here and at most one note was held, so dataList becomes null and
                // the "no notes" row takes its place.
                this.dataList = fetch
            }
            notifyDataSetChanged()
        } else {
            // When the delete fails, only that row is rebound, so it is redrawn with its unchanged
            // note.
            notifyItemChanged(position)
        }
    }

    // -4: no notes for this page, 0: header row, -5: note row
    override fun getItemViewType(position: Int): Int {
        return when {
            dataList == null -> {
                NO_DATA_VIEW_TYPE
            }
            position == 0 -> {
                0
            }
            else -> {
                DATA_VIEW_TYPE
            }
        }
    }

    /**
     * Inside the adapter this name hides RecyclerView.ViewHolder, which is why onBindViewHolder
     * qualifies its type checks with the adapter's name.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val contentTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewNoteTextView)
        val dateTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewDateTextView)
    }

    inner class ViewHeader(itemView: View): RecyclerView.ViewHolder(itemView) {
        val headerTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewHeaderTextView)
    }

    inner class NoDataHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerTextView: TextView = itemView.findViewById(R.id.noteRecyclerViewNODATATextView)
    }
}
