/*
 * Makes add, empty and type 0 rows fill a whole grid row, while camera items take one column each.
 * Set spanCount and adapter before the grid first asks.
 */
package com.tools.countdown.ui.monitor.adapter

import androidx.recyclerview.widget.GridLayoutManager

class MonitorAdapterSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    var spanCount = 0
    lateinit var adapter: MonitorAdapter
    override fun getSpanSize(position: Int): Int {
        return when (adapter.getItemViewType(position)) {
            ITEM_TYPE_ADD -> spanCount
            ITEM_TYPE_EMPTY -> spanCount
            0 -> spanCount
            ITEM_TYPE_ITEM -> 1
            else -> 1
        }
    }
}
