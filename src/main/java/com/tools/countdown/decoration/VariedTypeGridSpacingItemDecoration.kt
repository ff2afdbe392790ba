/*
 * Splits each gap between neighbours so every column keeps the same width, using each item's start
 * and end span positions.
 */
package com.tools.countdown.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Grid spacing in px for items of different span sizes: each item is placed by the span index
 * and size the lookup gives it. With [includeEdge] the outer edges get the spacing too.
 */
class VariedTypeGridSpacingItemDecoration(
    private val spanSizeLookup: GridLayoutManager.SpanSizeLookup,
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val column = spanSizeLookup.getSpanIndex(position, spanCount)
        val end = column + spanSizeLookup.getSpanSize(position)
        val firstRow = spanSizeLookup.getSpanGroupIndex(position, spanCount) == 0
        if (includeEdge) {
            // With spanCount 2 and spacing 30, a one-span item in column 0 gets left 30 and right
            // 15. In column 1 it gets left 15 and right 30, and a two-span item gets 30 on both
            // sides, so inner gaps and edges all come to 30.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = end * spacing / spanCount
            outRect.top = if (firstRow) spacing else 0
            outRect.bottom = spacing
        } else {
            outRect.left = column * spacing / spanCount
            // Without edges the same split leaves 0 at the outer sides: in the example above,
            // column 0 gets left 0 and right 15, and column 1 gets left 15 and right 0.
            outRect.right = spacing - end * spacing / spanCount
            outRect.top = if (firstRow) 0 else spacing
        }
    }
}
