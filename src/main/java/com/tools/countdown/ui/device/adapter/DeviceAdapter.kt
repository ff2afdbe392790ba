/*
 * Binds the device grid: empty placeholder rows, an "add" row whose link opens the tutorial, and
 * device cards, while view type 0 is bound by the base adapter. A device card shows its name and a
 * background chosen by id. It shows either a play/stop button or an unlock layer, depending on the
 * unlock flag and the login state. Taps go to the DeviceSelectCallback. createSpanSizeLookup must
 * be set on the GridLayoutManager so that every row except a device card fills the full width.
 */
package com.tools.countdown.ui.device.adapter

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.monitorfy.assistant.R
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.ui.base.BaseAdMultiItemQuickAdapter
import com.tools.countdown.ui.device.viewmodel.DeviceViewModel
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ADD
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_EMPTY
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ITEM
import unnamed.DeviceItem
import unnamed.DeviceSelectCallback
import unnamed.UserState
import unnamed.hide
import unnamed.show

/**
 * The view model is only passed on to the base adapter; onMonitorListener receives both the card
 * tap and the unlock-layer tap.
 */
class DeviceAdapter(
    viewModel: DeviceViewModel,
    private val onMonitorListener: DeviceSelectCallback
) : BaseAdMultiItemQuickAdapter<DeviceItem>(viewModel) {
    /**
     * Each view type needs its layout registered here before any row of that type is bound,
     * otherwise the adapter has nothing to inflate for it.
     */
    init {
        addItemType(ITEM_TYPE_EMPTY, R.layout.adapter_monitor_empty)
        addItemType(ITEM_TYPE_ADD, R.layout.adapter_add_monitor)
        addItemType(ITEM_TYPE_ITEM, R.layout.adapter_device_item)
    }

    /**
     * Runs on every bind of a recycled holder, so each branch sets its own listeners and
     * visibility again for the current item.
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
                // A device row with no bean returns early and leaves the holder as it was.
                val monitor = item.deviceBean ?: return
                // 设置设备名称
                holder.setText(R.id.tv_device_name, monitor.name)
                val ivAlarmBg = holder.getView<ImageView>(R.id.iv_alarm_bg)
                val ivPlayAlarm = holder.getView<ImageView>(R.id.iv_play_alarm)
                // The ids do not map to the drawables in order: for example, id 6 shows ic_alarm7
                // and id 7 shows ic_alarm6. Ids outside 3..11 set no image, so the view keeps
                // whatever drawable it already holds.
                when (monitor.id) {
                    3 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm2)
                    }

                    4 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm3)
                    }

                    5 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm4)
                    }

                    6 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm7)
                    }

                    7 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm6)
                    }

                    8 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm5)
                    }

                    9 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm9)
                    }

                    10 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm8)
                    }

                    11 -> {
                        ivAlarmBg.setImageResource(R.drawable.ic_alarm10)
                    }
                }

                // The play button shows when the monitor is unlocked or the user is logged out.
                // Only a logged-in user with a locked monitor sees the unlock layer, as in the
                // header slot, and the play button is then hidden.
                if (monitor.is_unlock == 1 || !UserState.userInfo.isLogin()) {
                    holder.setVisible(R.id.ll_unlock, false)
                    // Both branches call show() because an earlier bind of this recycled view may
                    // have hidden it in the locked case; only the icon differs, stop while playing
                    // and play otherwise.
                    if (monitor.isPlayIng()) {
                        ivPlayAlarm.show()
                        ivPlayAlarm.setImageResource(R.drawable.ic_alarm_stop)
                    } else {
                        ivPlayAlarm.show()
                        ivPlayAlarm.setImageResource(R.drawable.ic_alarm_play)
                    }
                } else {
                    holder.setVisible(R.id.ll_unlock, true)
                    ivPlayAlarm.hide()
                }

                // 设备项点击事件
                holder.itemView.setOnClickListener {
                    onItemClick(monitor)
                }
                // 解锁按钮点击事件
                holder.getView<View>(R.id.ll_unlock).setOnClickListener {
                    // Tapping the unlock layer calls onDeviceLongPressed, even though the gesture
                    // is a normal click.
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

    /**
     * Starts TutorialActivity with the adapter's context; the "add" row binds this on its
     * sp_look_des view.
     */
    private fun openTutorial() {
        val intent = Intent(context, TutorialActivity::class.java)
        context.startActivity(intent)
    }

    // 非设备项占满一整行
    fun createSpanSizeLookup(spanCount: Int): GridLayoutManager.SpanSizeLookup {
        return object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // For example, with spanCount 3, an add, empty or type-0 row returns 3 and takes
                // the whole row, while each device card returns 1, so three cards fit side by
                // side.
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
