/*
 * Binds an array of VideoListItem titles into list rows and hands each tapped row's item back to
 * VideoScreen through videoItemViewTapped.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.videos

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.models.VideoListItem

class VideoAdapter(private val dataList: Array<VideoListItem> , val parentActivity: VideoScreen) : RecyclerView.Adapter<VideoAdapter.ViewHolder>()
{
	inner class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView)
	{
		val txtName:TextView = itemView.findViewById(R.id.videoTitle)
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int)
	{
		val item = dataList[position]
		holder.txtName.text = item.title
		// Set on every bind so a recycled row reports the item now at its position, not the one it
		// first showed.
		holder.itemView.setOnClickListener {
			parentActivity.videoItemViewTapped(item)
		}
	}

	override fun onCreateViewHolder(group: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(group.context).inflate(R.layout.video_list_item, group, false)
		val v = ViewHolder(view)
		// Applied once at creation, since recycled holders keep it.
		v.txtName.isAllCaps = true

		return v
	}

	override fun getItemCount(): Int
	{
		return dataList.size
	}

}
