/*
 * Shows a remote camera's live video from a TRTC room and lets the user send numbered custom
 * commands to that camera. initView reads the CameraBean and SceneBean extras and joins the room
 * as the current account with local audio and preview stopped. It then wires the click handlers
 * and asks the view model for alarm devices. RoomListener passes SDK callbacks back to the
 * activity: a video-availability change starts or stops the remote view, along with a periodic
 * duration report and a balance check, and a command-5 message updates the battery text.
 * remoteUserId and fullScreen are shared state that pick the bound video view and gate full screen
 * and command 4. releaseCloud leaves the room on destroy, on one error code, or when the balance
 * check finds zero duration.
 */
package com.tools.countdown.ui.monitor.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.jallenia.base.base.BaseActivity
import com.monitorfy.assistant.R
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.databinding.ActivityMonitorBinding
import com.tools.countdown.ui.login.activity.DurationPackageActivity
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import unnamed.AccountState
import unnamed.Constants
import unnamed.DeviceItem
import unnamed.DialogHelper
import unnamed.ToastUtils
import unnamed.UserState
import unnamed.hide
import unnamed.invisible
import unnamed.show

class MonitorActivity : BaseActivity<MonitorViewModel, ActivityMonitorBinding>() {

    companion object {
        /**
         * Both beans travel as Parcelable extras under "DATA" and "SCENE_DATA". initView reads
         * them back with !!, so starting this activity without either extra crashes it.
         */
        fun start(
            context: Context,
            data: CameraBean,
            value: SceneBean
        ) {
            val intent = Intent(context, MonitorActivity::class.java)
            intent.putExtra("DATA", data)
            intent.putExtra("SCENE_DATA", value)
            context.startActivity(intent)
        }
    }
    /**
     * Copied from the TRTCCloud instance when initRoom registers the listener.
     */
    private var deviceManager: TXDeviceManager? = null
    /**
     * Flips on each alarm tap once a level is chosen. True means the last command sent was an
     * alarm-start id rather than 112.
     */
    private var alarmEnabled: Boolean = false
    /**
     * -1 means no alarm sound chosen yet. onAlarmClick refuses to toggle until the choose-alarm
     * dialog sets a level, and sendAlarmCmd maps levels 1 to 11 onto command ids 101 to 111.
     */
    var alarmLevel: Int = -1
    /**
     * Replaced by initDataObserver whenever the view model publishes devices, and handed to the
     * choose-alarm dialog.
     */
    var deviceList: ArrayList<DeviceItem> = ArrayList()

    /**
     * Null before initRoom and after releaseCloud, so every SDK call goes through ?. and does
     * nothing once the room has been released.
     */
    private var trtcCloud: TRTCCloud? = null

    private lateinit var data: CameraBean
    private var audioMuted = false

    private lateinit var sceneData: SceneBean
    /**
     * Id of the user whose video is bound, or empty when none. startRemoteVideo sets it,
     * stopRemoteVideo clears it, and full-screen entry and command 4 check it.
     */
    private var remoteUserId = ""
    private var fullScreen: Boolean = false

    /**
     * Holds the latest scheduled balance check. Each run of startCountdown overwrites it with the
     * next coroutine.
     */
    private var countdownJob: Job? = null
    private var reportJob: Job? = null


    @SuppressLint("UseCompatLoadingForDrawables")
    override fun initView() {
        mDataBinding.run {
            tvBattery.setText("摄像头电量：等待数据")
            // From Android 13 the typed getParcelableExtra overload is used, and older versions
            // use the untyped one. Both paths assert non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data = intent.getParcelableExtra("DATA", CameraBean::class.java)!!
                sceneData = intent.getParcelableExtra("SCENE_DATA", SceneBean::class.java)!!
            } else {
                data = intent.getParcelableExtra("DATA")!!
                sceneData = intent.getParcelableExtra("SCENE_DATA")!!
            }
            toolbar.tvTitle.text = data.name
            tvSceneName.text = sceneData.name
        }
        // data must already be assigned here, because initRoom reads data.room_id for the room to
        // join.
        initRoom()
        initListener()
        viewModel.getCameraAlarmList()
    }

    override fun getLayoutId(): Int = R.layout.activity_monitor

    @SuppressLint("SetTextI18n")
    private fun initRoom() {
        mDataBinding.run {
            // also stores the shared instance in the field, then run registers the listener and
            // copies its device manager.
            TRTCCloud.sharedInstance(applicationContext).also {
                this@MonitorActivity.trtcCloud = it
            }?.run {
                setListener(RoomListener(this@MonitorActivity))
                this@MonitorActivity.deviceManager = this.deviceManager
            }

            // sdkAppId is parsed with toInt, so it must hold a decimal integer. Local audio and
            // preview are stopped before enterRoom so this client only receives, and 0 is passed
            // as the scene argument.
            TRTCCloudDef.TRTCParams().also { params ->
                AccountState.let {
                    params.sdkAppId = it.sdkAppId().toInt()
                    params.userId = it.userId()
                    params.roomId = data.room_id
                    params.userSig = it.userSig()
                }
                trtcCloud?.apply {
                    stopLocalAudio()
                    stopLocalPreview()
                    enterRoom(params, 0)
                }
            }
        }
    }

    /**
     * Holds the activity through a WeakReference so the listener kept by the SDK does not pin a
     * destroyed activity. Each callback does nothing once it has been collected.
     */
    private class RoomListener(activity: MonitorActivity) : TRTCCloudListener() {
        private val activityRef = WeakReference(activity)
        override fun onEnterRoom(result: Long) {
        }

        override fun onExitRoom(reason: Int) {
        }

        override fun onError(
            errCode: Int,
            errMsg: String,
            extraInfo: Bundle
        ) {
            activityRef.get()?.apply {
                ToastUtils.show("监控异常：$errMsg[$errCode]")
                // Only this error code also releases the room. Other errors just show a toast with
                // the message and code.
                if (errCode == -3301) {
                    releaseCloud()
                }
            }
        }

        override fun onUserVideoAvailable(userId: String, available: Boolean) {
            activityRef.get()?.apply {
                if (available) {
                    startRemoteVideo(userId)
                } else {
                    stopRemoteVideo(userId)
                }
            }
        }

        override fun onRecvCustomCmdMsg(userId: String?, cmdID: Int, seq: Int, message: ByteArray?) {
            super.onRecvCustomCmdMsg(userId, cmdID, seq, message)
            // Every custom command is forwarded, and updateBatteryLevel itself keeps only cmdID 5.
            activityRef.get()?.updateBatteryLevel(cmdID, message)
        }

    }

    @SuppressLint("SetTextI18n")
    private fun updateBatteryLevel(cmdID: Int, message: ByteArray?) {
        // The payload is read as text in the default charset and parsed as an integer. For
        // example, the bytes of "87" show 87%.
        if (cmdID == 5 && message != null) {
            mDataBinding.tvBattery.text =
                "摄像头电量：${String(message).toInt()}%"
        }
    }

    private fun startRemoteVideo(userId: String) {
        remoteUserId = userId
        // The big stream goes to whichever view fullScreen selects. The report and countdown loops
        // start only once remote video is available.
        trtcCloud?.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView())
        remoteVideoView().show()
        mDataBinding.llCameraClosed.invisible()
        showCameraOpenText()
        startReport()
        startCountdown()
    }

    private fun remoteVideoView(): TXCloudVideoView {
        return if (fullScreen) mDataBinding.fullScreenVideoView else mDataBinding.videoView
    }

    /**
     * Each run waits DEFAULT_CHECK_TIME and then fetches user info. If duration is 0, it releases
     * the room and shows the top-up dialog; otherwise it schedules the next check by calling
     * itself. The coroutine lives in lifecycleScope, so it stops with the activity.
     */
    private fun startCountdown() {
        countdownJob = lifecycleScope.launch {
            delay(Constants.DEFAULT_CHECK_TIME)
            viewModel.getUserInfo {
                if (it.duration == 0) {
                    releaseCloud()
                    showCountdownDialog()
                } else {
                    startCountdown()
                }
            }
        }
    }

    private fun cancelCountdown() {
        countdownJob?.cancel()
    }

    /**
     * Offers two routes: buy duration through DurationPackageActivity, or watch a rewarded ad
     * whose reward callback asks the view model for video duration.
     */
    private fun showCountdownDialog() {
        DialogHelper.showInsufficientTimeDialog(
            activity = this,
            onVipPositiveClick = {
                startActivity(Intent(this, DurationPackageActivity::class.java))
            },
            onFeedPositiveClick = {
                showRewardAd(onReward = {
                    viewModel.seeVideoDuration()
                })
            }
        )
    }

    private fun startReport() {
        // Runs until cancelReport or lifecycle destruction. The first report comes only after one
        // full DEFAULT_REPORT_TIME interval.
        reportJob = lifecycleScope.launch {
            while (true) {
                delay(Constants.DEFAULT_REPORT_TIME)
                viewModel.reportCameraDuration()
            }
        }
    }

    private fun cancelReport() {
        reportJob?.cancel()
    }

    private fun showCameraOpenText() {
        mDataBinding.tvCameraState.text = "已开启"
    }

    private fun showCameraClosedText() {
        mDataBinding.tvCameraState.text = "已关闭"
    }

    private fun stopRemoteVideo(userId: String) {
        // Clearing remoteUserId first means exitFullScreen below only swaps layouts instead of
        // rebinding the stream that was just stopped. remoteVideoView() then returns, and hides,
        // the normal view.
        remoteUserId = ""
        trtcCloud?.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
        mDataBinding.llCameraClosed.show()
        if (fullScreen) {
            exitFullScreen()
        }
        remoteVideoView().hide()
        showCameraClosedText()
        mDataBinding.tvBattery.setText("摄像头电量：")
        cancelReport()
        cancelCountdown()
    }

    /**
     * The countdown is cancelled explicitly so no balance check fires during teardown, and then
     * the room is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancelCountdown()
        releaseCloud()
    }

    /**
     * Stops local capture, leaves the room and detaches the listener so no further callbacks reach
     * RoomListener. It then drops the field and destroys the shared instance. A second call skips
     * the let block but still calls destroySharedInstance.
     */
    private fun releaseCloud() {
        trtcCloud?.let {
            it.stopLocalAudio()
            it.stopLocalPreview()
            it.exitRoom()
            it.setListener(null)
        }
        trtcCloud = null
        TRTCCloud.destroySharedInstance()
    }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    private fun toggleAudio() {
        // Both llAudio and llFullScreenAudio toggle this one flag, which mutes or unmutes all remote
        // audio. The two icons always show the same state.
        audioMuted = !audioMuted
        // muteAllRemoteAudio applies to every remote user in the room, not only remoteUserId.
        trtcCloud?.muteAllRemoteAudio(audioMuted)
        mDataBinding.ivAudio.isActivated = audioMuted
        mDataBinding.llFullScreenAudio.isActivated = audioMuted
        if (audioMuted) {
            mDataBinding.ivAudio.setImageResource(R.drawable.ic_mkf_disabled)
            mDataBinding.ivFullScreenAudio.setImageResource(R.drawable.ic_mkf_disabled)
        } else {
            mDataBinding.ivAudio.setImageResource(R.drawable.ic_home_mk)
            mDataBinding.ivFullScreenAudio.setImageResource(R.drawable.ic_home_mk)
        }
    }

    private fun enterFullScreen() {
        // Nothing happens while no remote video is bound.
        if (remoteUserId.isEmpty()) {
            return
        }
        // fullScreen is set before startRemoteView so remoteVideoView() returns the full-screen
        // view and the stream moves there.
        fullScreen = true
        trtcCloud?.startRemoteView(
            remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView()
        )
        mDataBinding.clFullScreen.show()
        mDataBinding.llMainScreen.hide()
    }

    private fun exitFullScreen() {
        fullScreen = false
        // The stream is rebound to the normal view only when a remote user is still present.
        if (remoteUserId.isNotEmpty()) {
            trtcCloud?.startRemoteView(remoteUserId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteVideoView())
        }
        mDataBinding.clFullScreen.hide()
        mDataBinding.llMainScreen.show()
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initListener() {
        mDataBinding.run {
            toolbar.ivBack.setOnClickListener {
                onBackClick(it)
            }
            tvOfflineReason.setOnClickListener {
                onOfflineReasonClick(it)
            }
            llSwitchCamera.setOnClickListener {
                onSendCmd1Click(it)
            }
            llCloseScreen.setOnClickListener {
                onSendCmd2Click(it)
            }
            footerLayout.setOnClickListener {
                onCameraButtonClick(this, it)
            }
            headerLayout.setOnClickListener {
                onHeaderClick(this, it)
            }
            llFullScreen.setOnClickListener {
                onFullScreenClick(it)
            }
            llExitFullScreen.setOnClickListener {
                onExitFullScreenClick(it)
            }
            llAudio.setOnClickListener {
                onAudioClick(it)
            }
            llFullScreenAudio.setOnClickListener {
                onMuteClick(it)
            }
            tvRename.setOnClickListener {
                onRenameClick(this@MonitorActivity, this, it)
            }
            tvDelete.setOnClickListener {
                onDeleteClick(it)
            }
            tvCameraState.setOnClickListener {
                onSendCmd4Click(it)
            }
            llChooseAlarm.setOnClickListener {
                onDeviceListClick(it)
            }
            ivAlarm.setOnClickListener {
                onAlarmClick(it)
            }
        }
    }

    override fun initDataObserver() {
        viewModel.deviceListLiveData.observe(this) {
            // The cast assumes the LiveData emits an ArrayList. For restricted users, devices
            // whose deviceBean is null or whose is_unlock is not 1 are dropped.
            deviceList = it as ArrayList<DeviceItem>
            if (UserState.userInfo.isRestricted()) {
                // only unlocked devices are offered
                deviceList = ArrayList(deviceList.filter { it.deviceBean?.is_unlock == 1 })
            }
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onOfflineReasonClick(view: View) {
        startActivity(Intent(this, OfflineReasonActivity::class.java))
    }

    /**
     * Sends command 1 with its own id as ASCII text, using the SDK's reliable and ordered flags as
     * false and true.
     */
    private fun onSendCmd1Click(it: View) {
        trtcCloud?.sendCustomCmdMsg(
            1,
            "1".toByteArray(),
            false,
            true
        )
    }

    private fun onSendCmd2Click(it: View) {
        trtcCloud?.sendCustomCmdMsg(
            2,
            "2".toByteArray(),
            false,
            true
        )
    }

    private fun onFullScreenClick(view: View) {
        enterFullScreen()
    }

    private fun onExitFullScreenClick(view: View) {
        exitFullScreen()
    }

    private fun onAudioClick(view: View) {
        toggleAudio()
    }

    private fun onMuteClick(view: View) {
        toggleAudio()
    }

    private fun onDeleteClick(view: View) {
        // The activity finishes only through the view model's success callback.
        viewModel.delete(this, data) {
            finish()
        }
    }

    private fun onSendCmd4Click(view: View) {
        // Sent only while a remote video is bound.
        if (remoteUserId.isNotEmpty()) {
            trtcCloud?.sendCustomCmdMsg(
                4,
                "4".toByteArray(),
                false,
                true
            )
        }
    }

    private fun onCameraButtonClick(binding: ActivityMonitorBinding, view: View) {
        // The footer button reuses llCloseScreen's handler, so it sends command 2.
        binding.llCloseScreen.performClick()
    }

    @SuppressLint("SetTextI18n")
    private fun onRenameClick(
        activity: MonitorActivity,
        binding: ActivityMonitorBinding,
        view: View
    ) {
        // The callback's new name replaces the toolbar title.
        viewModel.rename(activity, this.data) {
            binding.toolbar.tvTitle.text = it
        }
    }

    private fun onDeviceListClick(view: View) {
        // The dialog's callback shows the chosen name and stores the level that onAlarmClick later
        // sends.
        DialogHelper.showChooseAlarmDialog(this, viewModel, deviceList) { level, name ->
            mDataBinding.tvAlarmName.text = name
            this.alarmLevel = level
        }
    }

    private fun onHeaderClick(binding: ActivityMonitorBinding, view: View) {
        // The header button reuses llSwitchCamera's handler, so it sends command 1.
        binding.llSwitchCamera.performClick()
    }

    /**
     * Example: with level 3 chosen, the first tap lights the icon and sends 103, and the next tap
     * greys it and sends 112.
     */
    private fun onAlarmClick(view: View) {
        if (alarmLevel == -1) {
            ToastUtils.show("请选择警报声")
            return
        }
        alarmEnabled = !alarmEnabled
        if (alarmEnabled) {
            mDataBinding.ivAlarm.setImageResource(R.drawable.ic_alarm_light)
            sendAlarmCmd(alarmLevel)
        } else {
            mDataBinding.ivAlarm.setImageResource(R.drawable.ic_alarm_gray)
            sendCloseAlarm()
        }
    }

    private fun sendCloseAlarm() {
        trtcCloud?.sendCustomCmdMsg(
            112,
            "112".toByteArray(),
            false,
            true
        )
    }

    private fun sendAlarmCmd(level: Int) {
        // Levels outside 1 to 11 send nothing, and -1 only shows the toast.
        when (level) {
            1 -> trtcCloud?.sendCustomCmdMsg(
                101,
                "101".toByteArray(),
                false,
                true
            )

            2 -> trtcCloud?.sendCustomCmdMsg(
                102,
                "102".toByteArray(),
                false,
                true
            )

            3 -> trtcCloud?.sendCustomCmdMsg(
                103,
                "103".toByteArray(),
                false,
                true
            )

            4 -> trtcCloud?.sendCustomCmdMsg(
                104,
                "104".toByteArray(),
                false,
                true
            )

            5 -> trtcCloud?.sendCustomCmdMsg(
                105,
                "105".toByteArray(),
                false,
                true
            )

            6 -> trtcCloud?.sendCustomCmdMsg(
                106,
                "106".toByteArray(),
                false,
                true
            )

            7 -> trtcCloud?.sendCustomCmdMsg(
                107,
                "107".toByteArray(),
                false,
                true
            )

            8 -> trtcCloud?.sendCustomCmdMsg(
                108,
                "108".toByteArray(),
                false,
                true
            )

            9 -> trtcCloud?.sendCustomCmdMsg(
                109,
                "109".toByteArray(),
                false,
                true
            )

            10 -> trtcCloud?.sendCustomCmdMsg(
                110,
                "110".toByteArray(),
                false,
                true
            )

            11 -> trtcCloud?.sendCustomCmdMsg(
                111,
                "111".toByteArray(),
                false,
                true
            )

            -1 -> {
                ToastUtils.show("请选择警报声")
            }


        }
    }

    /**
     * Supplies the toolbar's status-bar spacer view to BaseActivity.
     */
    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    override fun initTitleBar() {
        // Registers flTitleBar as the title bar with an empty title, while the camera name goes
        // into toolbar.tvTitle.
        setTitleBar(mDataBinding.flTitleBar, "")
    }

}
