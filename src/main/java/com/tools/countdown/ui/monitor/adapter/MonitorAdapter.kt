/*
 * Binds the camera list, giving each row one of three registered layouts by view type and passing
 * type 0 rows to the base adapter. Add rows open the tutorial screen when tapped. Camera rows show
 * the camera name. Their look, rename and delete taps go to the MonitorListener given at
 * construction, so the adapter itself changes no data.
 */
package com.tools.countdown.ui.monitor.adapter

import android.content.Intent
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.monitorfy.assistant.R
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.ui.base.BaseAdMultiItemQuickAdapter
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import unnamed.CameraItem
import unnamed.MonitorListener

/**
 * View type values shared with MonitorAdapterSpanSizeLookup; they must stay apart from 0, which
 * convert hands to the base adapter.
 */
const val ITEM_TYPE_ADD = 1
const val ITEM_TYPE_EMPTY = 2
const val ITEM_TYPE_ITEM = 3

class MonitorAdapter(viewModel: MonitorViewModel, private val onMonitorListener: MonitorListener) :
    BaseAdMultiItemQuickAdapter<CameraItem>(viewModel) {
    init {
        addItemType(ITEM_TYPE_EMPTY, R.layout.adapter_monitor_empty)
        addItemType(ITEM_TYPE_ADD, R.layout.adapter_add_monitor)
        addItemType(ITEM_TYPE_ITEM, R.layout.adapter_monitor_item)
    }

    override fun convert(holder: BaseViewHolder, item: CameraItem) {
        when (item.itemType) {
            // Type 0 is bound by the base adapter
            0 -> {
                super.convert(holder, item)
            }
            ITEM_TYPE_ADD -> {
                holder.itemView.findViewById<View>(R.id.sp_look_des).setOnClickListener {
                    context.startActivity(
                        Intent(
                            context,
                            TutorialActivity::class.java
                        )
                    )
                }
            }
            ITEM_TYPE_ITEM -> {
                val bean: CameraBean? = item.camera
                // A camera row whose item carries no CameraBean is left unbound.
                if (bean != null) {
                    holder.setText(R.id.tv_monitor_name, bean.name)
                    // Listeners are set again on every bind so that each tap passes the bean of
                    // the row now shown, not a bean from an earlier use of this recycled view.
                    holder.getView<View>(R.id.sp_look).setOnClickListener {
                        onMonitorListener.onLook(bean)
                    }
                    holder.getView<View>(R.id.iv_rename).setOnClickListener {
                        onMonitorListener.onRename(bean)
                    }
                    holder.getView<View>(R.id.iv_delete).setOnClickListener {
                        onMonitorListener.onDelete(bean)
                    }
                }
            }
        }
    }
}
