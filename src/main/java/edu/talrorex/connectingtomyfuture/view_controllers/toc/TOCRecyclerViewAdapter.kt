/*
 * Backs the table-of-contents list, where each row shows a section title in capitals over a
 * gradient tile. dataList is typed Any, and the adapter branches on its runtime type. getItemCount
 * accepts MainSections or Section and returns 0 for anything else, while onBindViewHolder fills in
 * titles and gradients only for MainSections. Gradients cycle through twelve colour pairs by
 * position. A tap passes the row's position to TableOfContents.segueToNewActivity when the context
 * is that activity.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.toc

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.models.MainSections
import edu.talrorex.connectingtomyfuture.models.Section

/**
 * parentActivity is a plain Context; the click handler checks that it is a TableOfContents before
 * calling into it.
 */
class TOCRecyclerViewAdapter(private val dataList: Any, val parentActivity: Context) : RecyclerView.Adapter<TOCRecyclerViewAdapter.ViewHolder>() {
    /**************************************************************************************************************************************************/
    /**************************************************************** OVERRIDDEN METHODS **************************************************************/
    /**************************************************************************************************************************************************/
    override    fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(group.context).inflate(R.layout.toc_recycler_view_item, group, false)
        val holder: ViewHolder = ViewHolder(view)
        // Set once at creation; recycled holders keep it, so binding does not need to repeat it.
        holder.txtName.isAllCaps = true

        view.setOnClickListener{
            // The position is read at tap time; with any other Context the tap does nothing.
            if (parentActivity is TableOfContents) {
                parentActivity.segueToNewActivity(holder.adapterPosition)
            }
        }
        return holder
    }
    override    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Wraps the position into 0..11 so it always indexes one of the twelve colour pairs;
        // position 13 gives 1 and reuses the pair of position 1.
        val remainder = position % 12
        // The text view receives the same remainder.
        holder.txtName.position = remainder
        // Only MainSections rows get a title and background here; rows for a Section keep the text
        // and background they were inflated with.
        when (dataList) {
            is MainSections -> {
                holder.txtName.text = (dataList.sections[position]).title
                holder.sectionImageView.background = getGradientDrawable(remainder)
            }
        }
    }
    override    fun getItemCount(): Int {
        // The row count depends only on which model type dataList holds at runtime.
        when (dataList) {
            is MainSections -> {
                return dataList.sections.size
            }
            is Section -> {
                return dataList.subSections.size
            }
            else -> {
                return 0
            }
        }
    }


    /**************************************************************************************************************************************************/
    /********************************************************************* VIEW HOLDER ****************************************************************/
    /**************************************************************************************************************************************************/
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TOCTextView = itemView.findViewById(R.id.tocRecyclerViewItemSectionNameTextView)
        val sectionImageView: ImageView = itemView.findViewById(R.id.tocRecyclerViewItemSectionImageView)
    }

    /**************************************************************************************************************************************************/
    /******************************************************************* PRIVATE METHODS **************************************************************/
    /**************************************************************************************************************************************************/
    private fun getGradientDrawable(color: Int): GradientDrawable {
        // Twelve start and end colour pairs, indexed by the remainder from onBindViewHolder; an
        // index outside 0..11 would throw.
        val colors = arrayOf(
            intArrayOf(Color.parseColor("#323232"), Color.parseColor("#cdcdcd")),       //(special section pages)
            intArrayOf(Color.parseColor("#d41b7d"), Color.parseColor("#3e9dcb")),       //pink
            intArrayOf(Color.parseColor("#57b047"), Color.parseColor("#3e9dcb")),       //green
            intArrayOf(Color.parseColor("#3e9dcb"), Color.parseColor("#685695")),       //blue
            intArrayOf(Color.parseColor("#685694"), Color.parseColor("#d41b7d")),       //purple
            intArrayOf(Color.parseColor("#3e9dcb"), Color.parseColor("#57b047")),       //blue
            intArrayOf(Color.parseColor("#685695"), Color.parseColor("#3ba0cd")),       //light blue
            intArrayOf(Color.parseColor("#d41b7d"), Color.parseColor("#685695")),       //purple
            intArrayOf(Color.parseColor("#57b047"), Color.parseColor("#3ba0cd")),       //light blue
            intArrayOf(Color.parseColor("#3e9dcb"), Color.parseColor("#685695")),       //blue
            intArrayOf(Color.parseColor("#685695"), Color.parseColor("#d41b7d")),       //purple
            intArrayOf(Color.parseColor("#3e9dcb"), Color.parseColor("#58b048"))        //green
        )
        // Blends from top-left to bottom-right with square corners; a new drawable is built on
        // every bind.
        val orientation = GradientDrawable.Orientation.TL_BR
        val gradientDrawable = GradientDrawable(orientation, colors[color])
        gradientDrawable.cornerRadius = 0f
        return gradientDrawable
    }
}
