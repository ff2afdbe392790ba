/*
 * Shows a list of alarm sounds, with the first two entries in fixed header views and the rest in a
 * three-column grid, and plays the chosen sound through one shared MediaPlayer. The view model's
 * device items feed both the headers and the adapter, and a tap leads through playUrl to
 * updatePlayState, which sets the header icons and each grid item's playIng flag. Locked sounds
 * can only be unlocked after a reward ad from MainActivity. EventBus handlers reload account data
 * on login or tab changes and show or hide the ad feed in rootFrame. The player is released only
 * in onDestroy.
 */
package com.tools.countdown.ui.device.fragment

import android.media.MediaPlayer
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseLazyFragment
import com.gyf.immersionbar.ImmersionBar
import com.monitorfy.assistant.R
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.databinding.FragmentDeviceBinding
import com.tools.countdown.decoration.VariedTypeGridSpacingItemDecoration
import com.tools.countdown.event.AddAdStartFeed
import com.tools.countdown.event.LoginInfoChangeEvent
import com.tools.countdown.event.RemoveAdStartFeed
import com.tools.countdown.event.TabChangedEvent
import com.tools.countdown.ui.device.adapter.DeviceAdapter
import com.tools.countdown.ui.device.viewmodel.DeviceViewModel
import com.tools.countdown.ui.main.activity.MainActivity
import java.io.IOException
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.DayStats
import unnamed.DeviceSelectCallback
import unnamed.ToastUtils
import unnamed.UserState
import unnamed.format
import unnamed.hide
import unnamed.show

class DeviceFragment : BaseLazyFragment<DeviceViewModel, FragmentDeviceBinding>() {

    private var adapter: DeviceAdapter? = null
    private val jokeTexts = ArrayList<String>()
    /**
     * Set when an AddAdStartFeed event arrives and cleared on the next resume, so the feed is
     * reloaded at most once per event.
     */
    private var adFeedShown = false

    private val mediaPlayer = MediaPlayer()
    /**
     * The last url passed to playUrl, compared with the next one so that a second tap on the same
     * sound stops it.
     */
    private var currentUrl = ""

    override fun getLayoutId(): Int = R.layout.fragment_device

    override fun initDataObserver() {
        mViewModel.getJokeResult().observe(this) { joke ->
            joke.list.forEach { jokeTexts.add(it.content) }
        }

        mViewModel.getLoading().observe(mDataBinding.lifecycleOwner!!) { }

        // Index 0 belongs to lock0Layout and index 1 to lock1Layout, so only indices 2 and up go
        // to the grid; with five items the grid shows indices 2 to 4. A list of two or fewer items
        // leaves the whole screen unchanged.
        mViewModel.getDeviceItems().observe(this) { items ->
            if (items.size > 2) {
                adapter?.setList(items.subList(2, items.size))
                val item1 = items[1]
                val isUnlocked = item1.deviceBean?.is_unlock == 1
                // A sound counts as locked whenever is_unlock is not exactly 1, and the lock
                // applies only to logged-in users, so a logged-out user can play every sound.
                if (!isUnlocked && UserState.userInfo.isLogin()) {
                    mDataBinding.llUnlock.show()
                    mDataBinding.ivPlayAlarm2.hide()
                } else {
                    mDataBinding.llUnlock.hide()
                    mDataBinding.ivPlayAlarm2.show()
                }
                // Posted to the recycler view's queue so the ad refresh runs after the current
                // frame's work instead of during this observer.
                mDataBinding.recycleView.post {
                    adapter?.refreshAds()
                }
            }
        }
    }

    override fun initView() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarView(mDataBinding.statusBarView)
            .init()

        loadCameraDuration()

        val mAdapter = DeviceAdapter(mViewModel, object : DeviceSelectCallback {
            override fun onDeviceSelected(item: DeviceBean) {
                val isUnlocked = item.is_unlock == 1
                // Uses the same lock rule as the second header item: locked and logged in shows a
                // toast and plays nothing.
                if (!isUnlocked && UserState.userInfo.isLogin()) {
                    ToastUtils.show("请先进行解锁")
                    return
                }
                // Grid items pass their own id, which updatePlayState matches against every item's
                // bean id.
                playUrl(item.url, item.id)
            }

            // A long press is the grid's unlock path: the reward ad must finish before
            // setUnlockAlarm is called for this item.
            override fun onDeviceLongPressed(item: DeviceBean) {
                (requireActivity() as MainActivity).showRewardAd(onReward = {
                    mViewModel.setUnlockAlarm(item.id)
                })
            }
        })

        adapter = mAdapter
        mDataBinding.recycleView.adapter = mAdapter

        val recyclerView = mDataBinding.recycleView
        val layoutManager = GridLayoutManager(requireContext(), 3)
        // The same span lookup is given to the layout manager and to the decoration, so the
        // spacing follows each item's span size.
        val spanSizeLookup = mAdapter.createSpanSizeLookup(3)
        layoutManager.spanSizeLookup = spanSizeLookup
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(
            VariedTypeGridSpacingItemDecoration(spanSizeLookup, 3, 8, false)
        )
        recyclerView.adapter = mAdapter

        mAdapter.initAds()
        initListener()
    }

    private fun initListener() {
        mDataBinding.run {
            llUnlock.setOnClickListener { onUnlockClick() }
            lock1Layout.setOnClickListener { onSecondItemClick() }
            lock0Layout.setOnClickListener { onFirstItemClick() }
        }
    }

    private fun onSecondItemClick() {
        val items = mViewModel.getDeviceItems().value
        val item1 = items?.getOrNull(1)
        val isUnlocked = item1?.deviceBean?.is_unlock == 1
        if (!isUnlocked && UserState.userInfo.isLogin()) {
            ToastUtils.show("请先进行解锁")
        } else {
            // Passes the fixed id 2 so updatePlayState marks the second header as playing, not a
            // grid item.
            item1?.deviceBean?.url?.let { playUrl(it, 2) }
        }
    }

    private fun onUnlockClick() {
        val items = mViewModel.getDeviceItems().value
        // Same size guard as the observer, so the unlock bar can act only when the headers were
        // filled.
        if (items == null || items.size <= 2) return
        val item1 = mViewModel.getDeviceItems().value?.get(1)
        // Unlike the display rule, only an is_unlock of exactly 0 starts the ad; a missing bean or
        // any other value does nothing.
        val isLocked = item1?.deviceBean?.is_unlock == 0
        if (isLocked) {
            (requireActivity() as MainActivity).showRewardAd(onReward = {
                mViewModel.setUnlockAlarm(item1?.deviceBean!!.id)
            })
        }
    }

    private fun onFirstItemClick() {
        val items = mViewModel.getDeviceItems().value
        val item0 = items?.getOrNull(0)
        // The first header has no lock check and always passes id 1.
        item0?.deviceBean?.url?.let { playUrl(it, 1) }
    }

    private fun onPlaybackComplete(mp: MediaPlayer?) {
        resetPlayState()
    }

    private fun onDurationReady(showTime: String) {
        AccountState.refresh()
    }

    fun playUrl(url: String, id: Int) {
        // Tapping the url that is currently playing stops it
        if (currentUrl == url && mediaPlayer.isPlaying) {
            mediaPlayer.stop()
            resetPlayState()
            return
        }
        currentUrl = url
        // MediaPlayer accepts setDataSource only in its idle state, so the player is reset even
        // when nothing was playing.
        mediaPlayer.reset()
        try {
            mediaPlayer.setDataSource(url)
        } catch (e: IOException) {
            resetPlayState()
            return
        }
        // Prepared off the UI thread; a failed prepare ends as a completion, which resets the icons.
        mediaPlayer.setOnPreparedListener { it.start() }
        mediaPlayer.prepareAsync()
        // The icons switch at once, before preparation finishes; the completion listener later
        // switches them back.
        updatePlayState(id)
        mediaPlayer.setOnCompletionListener { onPlaybackComplete(it) }
    }

    private fun updatePlayState(id: Int) {
        // Ids 1 and 2 stand for the two headers and clear every grid flag. Any other id lights
        // only the grid item whose bean id matches: with id 7 both header icons show play and only
        // the bean with id 7 gets playIng true.
        when (id) {
            1 -> {
                mDataBinding.playAlarmImage.setImageResource(R.drawable.ic_alarm_stop)
                mDataBinding.ivPlayAlarm2.setImageResource(R.drawable.ic_alarm_play)
                adapter!!.data.forEachIndexed { index, item ->
                    adapter!!.data[index].deviceBean?.playIng = false
                }
            }
            2 -> {
                mDataBinding.playAlarmImage.setImageResource(R.drawable.ic_alarm_play)
                mDataBinding.ivPlayAlarm2.setImageResource(R.drawable.ic_alarm_stop)
                adapter!!.data.forEachIndexed { index, item ->
                    adapter!!.data[index].deviceBean?.playIng = false
                }
            }
            else -> {
                mDataBinding.playAlarmImage.setImageResource(R.drawable.ic_alarm_play)
                mDataBinding.ivPlayAlarm2.setImageResource(R.drawable.ic_alarm_play)
                adapter!!.data.forEachIndexed { index, item ->
                    adapter!!.data[index].deviceBean?.playIng =
                        adapter!!.data[index].deviceBean?.id == id
                }
            }
        }
        // The playIng flags are changed in place, so the adapter must be told to rebind for the
        // grid icons to change.
        adapter?.notifyDataSetChanged()
    }

    private fun resetPlayState() {
        mDataBinding.playAlarmImage.setImageResource(R.drawable.ic_alarm_play)
        mDataBinding.ivPlayAlarm2.setImageResource(R.drawable.ic_alarm_play)
        // Called on stop, on completion and on a failed setDataSource, so every view shows play
        // again.
        adapter!!.data.forEachIndexed { index, item ->
            adapter!!.data[index].deviceBean?.playIng = false
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Runs on the first lazy load: it starts the ad feed in rootFrame and fetches the list whose
     * result reaches the device items observer.
     */
    override fun lazyLoadData() {
        (requireActivity() as BaseActivity<*, *>).adStartFeed(
            mDataBinding.rootFrame,
            ""
        )
        mViewModel.getCameraAlarmList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginInfoChangeEvent(event: LoginInfoChangeEvent) {
        loadCameraDuration()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabChangedEvent(event: TabChangedEvent) {
        // Only tab position 2 triggers a reload of the duration and of the view model.
        if (event.position == 2) {
            loadCameraDuration()
            mViewModel.init()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddAdStartFeedEvent(event: AddAdStartFeed) {
        adFeedShown = true
        // The ad flag in the shared UserState is written here and in the remove handler, so other
        // screens reading it follow these events.
        UserState.adRemoved = false
        mDataBinding.rootFrame.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoveAdStartFeedEvent(event: RemoveAdStartFeed) {
        adFeedShown = false
        UserState.adRemoved = true
        mDataBinding.rootFrame.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Each resume refetches the list, so unlock changes made elsewhere show up when the user
        // returns.
        mViewModel.getCameraAlarmList()
        mViewModel.loadDefaultNames()
        updateDay()
        if (adFeedShown) {
            // Cleared before the login check, so a logged-out user drops the pending feed rather
            // than keeping it for a later resume.
            adFeedShown = false
            if (UserState.userInfo.isLogin()) {
                mDataBinding.rootFrame.visibility = View.VISIBLE
                (requireActivity() as BaseActivity<*, *>).adStartFeed(
                    mDataBinding.rootFrame,
                    "DeviceFragment"
                )
            }
        }
    }

    private fun loadCameraDuration() {
        if (AccountState.hasCameraAccess()) {
            mViewModel.getUserInfo { info ->
                onDurationReady(info.duration.format())
            }
        } else {
            onNoCameraAccess()
        }
    }

    private fun onNoCameraAccess() {}

    private fun updateDay() {
        val calendar = Calendar.getInstance()
        // Stores only the day of the month, a number from 1 to 31, through DayStats.
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        DayStats.recordDay(day)
    }

    override fun regEvent(): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        // After release the player cannot be reused, so playUrl must not be called once the
        // fragment is destroyed.
        mediaPlayer.release()
    }
}
