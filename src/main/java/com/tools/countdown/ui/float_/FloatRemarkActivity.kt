/*
 * Lets the user edit four floating notes and switch the floating notes on or off. The view model's
 * LiveData drives what the screen shows. The lists built in initView line up by index with the
 * remarks list, so the remarks observer relies on those lists being filled first. Today's date is
 * drawn with digit images plus a year.month text. It is refreshed on every resume and on each
 * TimeEvent received through EventBus.
 */
package com.tools.countdown.ui.float_

import android.view.View
import android.widget.TextView
import com.jallenia.ad.util.clickDelay
import com.jallenia.base.base.BaseActivity
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityFloatRemarkBinding
import com.tools.countdown.event.TimeEvent
import com.tools.countdown.ui.float_.viewmodel.FloatRemarkViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.DialogHelper
import unnamed.numbers
import unnamed.splitDay

class FloatRemarkActivity : BaseActivity<FloatRemarkViewModel, ActivityFloatRemarkBinding>() {

    /**
     * The three lists are index-aligned: entry i in each belongs to note i, as its tappable
     * layout, its editable text and its top text.
     */
    lateinit var llLayoutList: List<View>
    lateinit var tvRemarkList: List<TextView>
    lateinit var tvTopRemarkList: List<TextView>
    override fun getLayoutId(): Int = R.layout.activity_float_remark

    override fun getStatusBarView(): View {
        return mDataBinding.toolbar.vStatusBar
    }

    override fun initDataObserver() {
        viewModel.run {
            mDataBinding.apply {
                getEnabled().observe(lifecycleOwner!!) {
                    // The button names the action it will take, so it reads "close" while the
                    // notes are enabled and "open" while they are not.
                    tvConfirm.text = if (it) "关闭悬浮便签" else "开启悬浮便签"
                }
                getRemarks().observe(lifecycleOwner!!) {
                    // Each remark is written to both text views at the same index. A remarks list
                    // longer than four entries would index past the end of the lists.
                    it.forEachIndexed { index, remark ->
                        tvRemarkList[index].text = remark
                        tvTopRemarkList[index].text = remark
                    }
                }
            }
        }
    }

    override fun initView() {
        mDataBinding.toolbar.tvTitle.text = "悬浮便签"
        mDataBinding.toolbar.ivBack.setOnClickListener {
            onBackPressed()
        }
        mDataBinding.apply {
            llLayoutList = listOf(llLayout0, llLayout1, llLayout2, llLayout3)
            tvRemarkList = listOf(tvModify0, tvModify1, tvModify2, tvModify3)
            tvTopRemarkList = listOf(tv0, tv1, tv2, tv3)
            llLayoutList.forEachIndexed { index, view ->
                view.clickDelay {
                    // The remarks LiveData must already hold a value when a note is tapped,
                    // because the non-null assertion throws otherwise.
                    val remarks = viewModel.getRemarks().value!!
                    DialogHelper.showRenameDialog(
                        activity = this@FloatRemarkActivity,
                        title = "修改便签",
                        content = remarks[index],
                        onPositiveClick = {
                            viewModel.updateRemark(index, it)
                        }
                    )
                }
            }
            tvConfirm.clickDelay(500L) {
                DialogHelper.showTipsDialog(activity = this@FloatRemarkActivity) {
                    // The toggle runs only in the callback given to the tips dialog, not directly
                    // on the click.
                    viewModel.toggleEnabled()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The state is restored before the date is redrawn on each resume, so returning to the
        // screen on a new day shows the current values.
        viewModel.restoreState()
        updateDate()
    }

    /**
     * Delivered on the main thread because the handler updates image and text views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTimeUpdate(event: TimeEvent) {
        updateDate()
    }

    override fun regEvent(): Boolean {
        return true
    }

    // 用数字图片显示当天日期的十位和个位
    private fun updateDate() {
        val calendar = Calendar.getInstance()
        mDataBinding.apply {
            // The day number is split into two indices into numbers; for example, the 25th gives
            // tens 2 and ones 5.
            val (tens, ones) = calendar.get(Calendar.DAY_OF_MONTH).splitDay()
            ivDayTens.setImageResource(numbers[tens])
            ivDayOnes.setImageResource(numbers[ones])
            // Only year and month are shown as text, in the default locale, because the day is
            // already drawn by the two digit images.
            tvDate.text = SimpleDateFormat("yyyy.MM").format(calendar.time)
        }
    }
}
