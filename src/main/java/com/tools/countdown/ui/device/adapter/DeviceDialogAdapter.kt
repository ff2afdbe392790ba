/*
 * Binds the same three registered item types as the device grid, plus type 0 handled by the base
 * adapter, but uses the dialog card layout and takes a MonitorViewModel. A device card here only
 * sets its name and forwards taps to the DeviceSelectCallback. It sets no background image or
 * lock-dependent visibility, so ll_unlock keeps whatever state its layout gives it. The span
 * lookup makes every row except a device card fill the grid width.
 */
package com.tools.countdown.ui.device.adapter

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.monitorfy.assistant.R
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.ui.base.BaseAdMultiItemQuickAdapter
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ADD
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_EMPTY
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ITEM
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import unnamed.DeviceItem
import unnamed.DeviceSelectCallback

class DeviceDialogAdapter(
    viewModel: MonitorViewModel,
    private val onMonitorListener: DeviceSelectCallback
) : BaseAdMultiItemQuickAdapter<DeviceItem>(viewModel) {
    init {
        addItemType(ITEM_TYPE_EMPTY, R.layout.adapter_monitor_empty)
        addItemType(ITEM_TYPE_ADD, R.layout.adapter_add_monitor)
        addItemType(ITEM_TYPE_ITEM, R.layout.adapter_dialog_device_item)
    }

    /**
     * Called on every bind of a recycled holder, so the listeners are set again each time to
     * capture the current item.
     */
    override fun convert(holder: BaseViewHolder, item: DeviceItem) {
        when (item.itemType) {
            // 类型0由父类绑定
            0 -> super.convert(holder, item)
            ITEM_TYPE_ADD -> {
                holder.itemView.findViewById<View>(R.id.sp_look_des).setOnClickListener {
                    openTutorial()
                }
            }

            ITEM_TYPE_ITEM -> {
                // A device row whose bean is null is left unbound.
                val monitor = item.deviceBean ?: return
                // 设置设备名称
                holder.setText(R.id.tv_device_name, monitor.name)

                // 设备项点击事件
                holder.itemView.setOnClickListener {
                    // A card tap reports the device through onDeviceSelected.
                    onItemClick(monitor)
                }
                // 解锁按钮点击事件
                holder.getView<View>(R.id.ll_unlock).setOnClickListener {
                    // A tap on the unlock view is reported as onDeviceLongPressed, even though the
                    // gesture is a click.
                    onUnlockClick(monitor)
                }
            }
        }
    }

    private fun onItemClick(monitor: DeviceBean) {
        onMonitorListener.onDeviceSelected(monitor)
    }

    private fun onUnlockClick(monitor: DeviceBean) {
        onMonitorListener.onDeviceLongPressed(monitor)
    }

    private fun openTutorial() {
        val intent = Intent(context, TutorialActivity::class.java)
        context.startActivity(intent)
    }

    // 非设备项占满一整行
    fun createSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // For example, with spanCount 4, add, empty and type-0 rows take all 4 columns and
                // each device card takes 1.
                return when (getItemViewType(position)) {
                    ITEM_TYPE_ADD,
                    ITEM_TYPE_EMPTY,
                    0 -> spanCount

                    else -> 1
                }
            }
        }
    }
}
