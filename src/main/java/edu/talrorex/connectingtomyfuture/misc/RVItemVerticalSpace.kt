/*
 * Adds the same bottom offset to each row through RecyclerView's item-offset hook, with the size
 * set by a setter.
 */
package edu.talrorex.connectingtomyfuture.misc

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves a gap of verticalSpacing pixels below each row.
 */
class RVItemVerticalSpace : RecyclerView.ItemDecoration() {
    private var verticalSpacing = 0

    /**
     * Applies from the next layout pass, when getItemOffsets reads the field again.
     */
    fun verticalSpacingDecoration(spacing: Int) {
        verticalSpacing = spacing
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = verticalSpacing
    }
}
