/*
 * Reserves item type 0 for ad rows in any multi-item list. convert fills those rows only after
 * initAds, and refreshAds rebinds them so their ads load again.
 */
package com.tools.countdown.ui.base

import android.view.ViewGroup
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import standin.AdStandIn

/** A multi-item adapter whose item type 0 is a feed-ad row, filled once [initAds] has run. */
abstract class BaseAdMultiItemQuickAdapter<T : MultiItemEntity>(viewModel: BaseViewModel<*>?) :
    BaseMultiItemQuickAdapter<T, BaseViewHolder>() {
    private var adsOn = false

    init {
        addItemType(0, R.layout.adapter_ad)
    }

    override fun convert(holder: BaseViewHolder, item: T) {
        // The adapter's class name is the ad tag, so each list subclass gets its own tag.
        if (item.itemType == 0 && adsOn) AdStandIn.feed(holder.itemView as ViewGroup, javaClass.simpleName)
    }

    fun initAds() {
        adsOn = true
    }

    /** Loads the ads of the ad rows again. */
    fun refreshAds() {
        // Header rows shift adapter positions, so the data index is offset by headerLayoutCount.
        data.forEachIndexed { index, item -> if (item.itemType == 0) notifyItemChanged(index + headerLayoutCount) }
    }
}
