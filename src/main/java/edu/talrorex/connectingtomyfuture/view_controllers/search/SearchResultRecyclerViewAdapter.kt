/*
 * Binds search results to rows: a page title, plus a snippet whose middle part is shown in bold
 * blue. Rows are built from HTML and parsed with Html.fromHtml. A row tap asks the hosting
 * SearchRecyclerView to open the PDF at the result's page. A null list shows as zero rows.
 */
package edu.talrorex.connectingtomyfuture.view_controllers.search

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import edu.talrorex.connectingtomyfuture.R
import edu.talrorex.connectingtomyfuture.models.SearchResult

class SearchResultRecyclerViewAdapter(private val dataList : ArrayList<SearchResult>?, private val parentActivity : Context) : RecyclerView.Adapter<SearchResultRecyclerViewAdapter.SearchResultViewHolder>() {

    /**
     * content is read as first part, highlighted part at index 1, and last part, so it needs at
     * least two entries. For ["the ", "job", " search"] the row reads "the job search" with "job"
     * highlighted.
     */
    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        if (dataList != null) {
            holder.resultTitle.text = dataList[position].page.title

            // Create custom string for custom UI
            val resultString = "<span style='font-size: 215; font-family:helvetica'>" +
                    dataList[position].content.first() +
                    "<span style='color:#0096FF; font-weight:bold'>" + dataList[position].content[1] + "</span>" +
                    dataList[position].content.last() + "</span>"

            // Convert string to proper format
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // API 24 and up need the flags overload; older versions use the single-argument
                // form.
                holder.resultContext.text = Html.fromHtml(resultString, Html.FROM_HTML_MODE_LEGACY)
            } else {
                holder.resultContext.text = Html.fromHtml(resultString)
            }

            // The listener captures position at bind time and looks up dataList with it on tap.
            holder.itemView.setOnClickListener()
            {
                // Taps do nothing when the adapter was created with any other Context.
                if (parentActivity is SearchRecyclerView) {
                    parentActivity.segueToPDFView(dataList[position].page.page)
                }
            }

        }
    }
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): SearchResultViewHolder {
        val searchView = LayoutInflater.from(group.context).inflate(R.layout.search_results_recycler_view_item, group, false)
        return SearchResultViewHolder(searchView)
    }

    override fun getItemCount(): Int {
        // A null list gives 0, so onBindViewHolder is not called for it.
        if (dataList != null) return dataList.size
        else return 0
    }

    inner class SearchResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val resultTitle : TextView = itemView.findViewById(R.id.searchResultRecyclerViewItemTitleTextView)
        val resultContext : TextView = itemView.findViewById(R.id.searchResultRecyclerViewItemContextTextView)
    }
}
