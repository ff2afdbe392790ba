/*
 * Turns the phone into a live camera. Once permissions are granted, it joins a TRTC room using
 * credentials from AccountState, publishes local video and audio, and shows a QR code with the
 * device and scan-user ids. While a session runs, two coroutines run beside it: one reports camera
 * time on a fixed period, and the other rechecks the remaining duration and ends the session when
 * it reaches zero. Custom command messages from the room are turned into replayed button clicks, a
 * stop, or a looping alarm. Battery events go back out as custom commands. A non-null trtcCloud
 * marks a live session, and stopStreaming clears it and destroys the shared instance.
 */
package com.tools.countdown.ui.monitor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jallenia.base.base.BaseActivity
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.gyf.immersionbar.ImmersionBar
import com.jallenia.ad.util.clickDelay
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.monitorfy.assistant.R
import com.tencent.liteav.device.TXDeviceManager
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import com.tools.countdown.databinding.ActivityCameraBinding
import com.tools.countdown.event.BatteryEvent
import com.tools.countdown.ui.login.activity.DurationPackageActivity
import com.tools.countdown.ui.monitor.viewmodel.CameraViewModel
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.Constants
import unnamed.DialogHelper
import unnamed.PermissionHelper
import unnamed.ToastUtils
import unnamed.dp
import unnamed.getViewModelClass
import unnamed.hide
import unnamed.show

class CameraActivity : BaseActivity<CameraViewModel, ActivityCameraBinding>() {

    /**
     * Handle to the endless loop started by startReport. Only cancelReport ends it early, and
     * stopStreaming calls cancelReport.
     */
    private var reportJob: Job? = null

    /**
     * Filled in initView. startStreaming and onConfigurationChanged parse it with toInt, so a
     * non-numeric value throws NumberFormatException there.
     */
    private lateinit var mSdkAppId: String

    /**
     * Read once in initView and reused unchanged for every room entry, including re-entries after
     * a configuration change.
     */
    private lateinit var mUserSig: String

    private lateinit var mUserId: String

    private var roomId = 0

    /**
     * Always holds the newest countdown round, because each round replaces it before the previous
     * coroutine ends.
     */
    private var countdownJob: Job? = null

    /**
     * Set only by startStreaming and cleared only by stopStreaming. Its nullness is the running
     * flag checked by onStartClick, lockCamera, initView and onConfigurationChanged.
     */
    private var trtcCloud: TRTCCloud? = null

    private var deviceManager: TXDeviceManager? = null

    /**
     * Mirrors the torch state, because the torch is toggled rather than read back from the device.
     * It also lets the icon be restored after the layout is rebuilt.
     */
    private var isFlashOn = false

    /**
     * One player shared by every alarm. It is reset before each new source and by command "112",
     * and released only in onDestroy.
     */
    private val alarmPlayer = MediaPlayer()

    companion object {
        // Sends no extras; everything the screen needs is read from AccountState in initView.
        fun start(context: Context) {
            context.startActivity(Intent(context, CameraActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.activity_camera

    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    override fun initDataObserver() {

    }

    override fun initView() {
        // These reads must come before startStreaming, which uses all four values.
        roomId = AccountState.roomId()
        mUserId = AccountState.userId()
        mSdkAppId = AccountState.sdkAppId()
        mUserSig = AccountState.userSig()

        mDataBinding.toolbar.ivAction.hide()
        mDataBinding.toolbar.root.show()
        mDataBinding.toolbar.ivAction.setImageResource(R.drawable.ic_tutorial)

        generateQrCode()
        // A rebuild after a configuration change keeps the running session.
        if (trtcCloud == null && checkPermissions()) {
            startStreaming()
        }
        // Runs after the possible startStreaming call, so lockCamera sees trtcCloud already set
        // when permissions were held beforehand.
        initListener()
    }

    private fun generateQrCode() {
        try {
            val writer = BarcodeEncoder()
            val gson = Gson()
            // Gson writes the map as a JSON object with two string fields, and that text is what
            // the QR code encodes.
            val map = mapOf(
                "SCAN_DEVICE_ID" to AccountState.userId(),
                "SCAN_USER_ID" to AccountState.scanUserId()
            )
            val jsonString = gson.toJson(map)
            // The same value serves as width and height, so the bitmap is square.
            val size = 129.dp
            val bitmap = writer.encodeBitmap(jsonString, BarcodeFormat.QR_CODE, size, size)
            mDataBinding.barcodeScanner.setImageBitmap(bitmap)
        } catch (e: Exception) {

        }
    }

    private fun initListener() {
        mDataBinding.toolbar.ivBack.setOnClickListener { onBackClick(it) }
        mDataBinding.ivFront.setOnClickListener { onSwitchCameraClick(it) }
        mDataBinding.ivCameraBack.clickDelay {
            finish()
        }
        mDataBinding.ivOrientation.setOnClickListener { onCloseClick(it) }
        mDataBinding.ivOffScreen.setOnClickListener {
            // The dialog's callback covers the screen with flMask; tapping the mask normally hides
            // it again through the listener below.
            DialogHelper.showScreenOffDialog(this) { mDataBinding.flMask.show() }
        }
        mDataBinding.flMask.setOnClickListener { hideFlashMask(mDataBinding, it) }
        mDataBinding.ivFocus.setOnClickListener { onFocusClick(it) }
        mDataBinding.ivFlashLight.setOnClickListener { onTorchClick(it) }
        mDataBinding.llCameraOpen?.setOnClickListener { onStartClick(it) }
        mDataBinding.stvQrCode.setOnClickListener { onShareClick(it) }
        mDataBinding.toolbar.ivAction.setOnClickListener { openTutorial(it) }
        lockScreenForSendCommand()
        // Example: with permissions already granted, startStreaming has set trtcCloud and the
        // screen locks to landscape. If permissions still had to be requested, trtcCloud is null
        // and only the toast appears.
        lockCamera()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun lockScreenForSendCommand() {
        // Reacts only to ACTION_DOWN. Returning false lets the touch reach the click listener,
        // which hides the mask; returning true consumes the touch and keeps the mask shown.
        mDataBinding.flMask.setOnTouchListener(object : View.OnTouchListener {
            // Starts at 0, so the first touch always passes through.
            private var lastClickTime = 0L
            private val clickInterval = 500
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val currentTime = System.currentTimeMillis()
                    // lastClickTime is not updated on this branch. Example: downs at 1000, 1300
                    // and 1400 ms: the first passes, and the next two are consumed because both
                    // fall within 500 of 1000. A down at 1600 passes again and becomes the new
                    // reference.
                    if (currentTime - lastClickTime < clickInterval) {
                        mDataBinding.flMask.show()
                        return true
                    }
                    lastClickTime = currentTime
                }
                return false
            }

        })
    }

    private fun hideFlashMask(binding: ActivityCameraBinding, it: View?) {
        binding.flMask.hide()
    }

    private fun lockCamera() {
        if (trtcCloud != null) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ToastUtils.show("请开启摄像端后点击")
        }
    }

    /**
     * Storage permissions are checked only below Android 11; camera and microphone are always
     * checked. Returns true only when nothing is missing. Otherwise it starts a request and
     * returns false, and streaming begins from onPermissionResult once the user grants.
     */
    private fun checkPermissions(): Boolean {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (permissions.isNotEmpty()) {
            PermissionHelper.requestPermissions(this, permissions) { granted, _, _ ->
                onPermissionResult(
                    granted
                )
            }
            return false
        }
        return true
    }

    /**
     * This path calls startStreaming directly, without the requireDuration check that onStartClick
     * applies.
     */
    private fun onPermissionResult(granted: Boolean) {
        if (granted) {
            startAfterPermission()
        } else {
            ToastUtils.show("未允许需要的权限，无法打开监控")
        }
    }

    private fun startAfterPermission() {
        startStreaming()
    }

    /**
     * Both timers start before the room is joined. The listener is set before enterRoom so that
     * onEnterRoom can switch the preview icons to open.
     */
    private fun startStreaming() {
        startCountdown()
        startReport()
        trtcCloud = TRTCCloud.sharedInstance(applicationContext)
        trtcCloud?.setListener(TrtcEventListener(this))
        deviceManager = trtcCloud?.deviceManager
        val trtcParams = TRTCCloudDef.TRTCParams().apply {
            this.sdkAppId = mSdkAppId.toInt()
            this.userId = mUserId
            this.roomId = this@CameraActivity.roomId
            this.userSig = mUserSig
        }
        val encParam = TRTCCloudDef.TRTCVideoEncParam().apply {
            this.enableAdjustRes = false
            this.videoResolution = 62
            videoResolutionMode = 1
        }
        // The false argument asks for the rear camera. onConfigurationChanged later passes the
        // actual isFrontCamera value in this position.
        trtcCloud?.startLocalPreview(false, mDataBinding.videoView)
        trtcCloud?.startLocalAudio(1)
        trtcCloud?.setVideoEncoderParam(encParam)
        trtcCloud?.enterRoom(trtcParams, 0)
    }

    /**
     * Toggles the session: with none running it checks permissions and then duration, and with one
     * running it stops it. Missing permissions defer the start to the grant callback.
     */
    private fun onStartClick(v: View) {
        if (trtcCloud == null) {
            if (checkPermissions()) {
                requireDuration { startStreaming() }
            }
        } else {
            stopStreaming()
        }
    }

    private fun onCloseClick(v: View) {
        finish()
    }

    private fun onShareClick(v: View) {
        DialogHelper.showQrcodeDialog(this)
    }

    private fun onFocusClick(v: View) {
        requireDuration {
            if (deviceManager != null) {
                // Reads the current auto-focus state and enables its opposite, so each click flips
                // it.
                deviceManager!!.enableCameraAutoFocus(
                    !deviceManager!!.isAutoFocusEnabled
                )
            } else {
                ToastUtils.show("请开启摄像端后点击")
            }
        }
    }

    private fun onTorchClick(v: View) {
        requireDuration {
            if (deviceManager != null) {
                // The flag is flipped before the SDK call, and the icon then follows the flag.
                isFlashOn = !isFlashOn
                deviceManager!!.enableCameraTorch(isFlashOn)
                if (isFlashOn) {
                    setTorchIconOn()
                } else {
                    setTorchIconOff()
                }
            } else {
                ToastUtils.show("请开启摄像端后点击")
            }
        }
    }

    private fun setTorchIconOn() {
        mDataBinding.ivFlashLight.setImageResource(R.drawable.ic_camera_flash_light_open_white)
    }

    private fun setTorchIconOff() {
        mDataBinding.ivFlashLight.setImageResource(R.drawable.ic_camera_flash_light_open_gray)
    }

    private fun onSwitchCameraClick(v: View) {
        requireDuration {
            if (deviceManager != null) {
                // Asks for the opposite of the camera currently in use.
                deviceManager!!.switchCamera(
                    !deviceManager!!.isFrontCamera
                )
            } else {
                ToastUtils.show("请开启摄像端后点击")
            }
        }
    }

    /**
     * Remote command text must match exactly; anything else is ignored. "1" and "3" replay the
     * camera-switch and focus clicks, so they still pass through requireDuration. "2" replays
     * ivOrientation, which finishes the activity. "101".."111" play, repeating, the alarm whose
     * server id is the number less 100; "112" stops it.
     */
    private fun dispatchCommand(cmdText: String) {
        when (cmdText) {
            "1" -> {
                mDataBinding.ivFront.performClick()
            }

            "2" -> {
                mDataBinding.ivOrientation.performClick()
            }

            "3" -> {
                mDataBinding.ivFocus.performClick()
            }

            "4" -> {
                // Ends the session but keeps the activity open, showing the closed preview.
                stopStreaming()
            }

            "112" -> {
                // Reset stops any playing alarm and returns the player to its idle state.
                alarmPlayer.reset()
            }

            else -> cmdText.toIntOrNull()?.takeIf { it in 101..111 }?.let { playAlarm(it - 100) }
        }

    }

    private fun playAlarm(id: Int) {
        viewModel.getAlarmUrl(id) { url ->
            alarmPlayer.reset()
            try {
                alarmPlayer.setDataSource(url)
            } catch (e: IOException) {
                // On a bad source the player stays reset, so nothing plays and no error is shown.
                return@getAlarmUrl
            }
            alarmPlayer.isLooping = true
            // Playback starts only after asynchronous preparation finishes, so loading the URL
            // does not block this callback.
            alarmPlayer.setOnPreparedListener { it.start() }
            alarmPlayer.prepareAsync()
        }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun openTutorial(v: View) {
        val intent = Intent(this, TutorialActivity::class.java)
        startActivity(intent)
    }

    /**
     * With no remaining duration the insufficient-time dialog shows instead of running the action;
     * otherwise the action runs.
     */
    private fun requireDuration(action: () -> Unit) {
        if (AccountState.getRemainingDuration() == 0) {
            ensurePackage()
        } else {
            action()
        }
    }

    /**
     * Each check that reports a non-zero duration launches the next round, which waits another
     * DEFAULT_CHECK_TIME. countdownJob always holds the newest round, so cancelCountdown stops the
     * chain. A zero duration ends streaming and shows the time dialog.
     */
    private fun startCountdown() {
        countdownJob = lifecycleScope.launch {
            delay(Constants.DEFAULT_CHECK_TIME)
            // A non-zero answer launches the next round, whose job replaces countdownJob.
            viewModel.getUserInfo {
                if (it.duration == 0) {
                    stopStreaming()
                    ensurePackage()
                } else {
                    startCountdown()
                }
            }
        }
    }

    private fun cancelCountdown() {
        countdownJob?.cancel()
    }

    private fun showOpenPreview() {
        mDataBinding.ivPreview.show()
        mDataBinding.llCameraOpen?.setBackgroundResource(R.drawable.ic_open_green)
    }

    private fun showClosedPreview() {
        mDataBinding.ivPreview.hide()
        mDataBinding.llCameraOpen?.setBackgroundResource(R.drawable.ic_close_red)
    }

    /**
     * Timers are cancelled first so a pending countdown round cannot start another. The torch is
     * switched off while deviceManager is still held, because no handle remains once it is nulled.
     * Calling this again, as onDestroy does after command "4", finds both fields null, only shows
     * the closed preview and calls destroySharedInstance again.
     */
    private fun stopStreaming() {
        cancelCountdown()
        cancelReport()
        trtcCloud?.let {
            it.stopLocalAudio()
            it.stopLocalPreview()
            it.exitRoom()
            it.setListener(null)
        }
        deviceManager?.let {
            if (isFlashOn) {
                isFlashOn = false
                it.enableCameraTorch(false)
                setTorchIconOff()
            }
        }
        trtcCloud = null
        deviceManager = null
        showClosedPreview()
        TRTCCloud.destroySharedInstance()
    }

    override fun regEvent(): Boolean {
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout is inflated afresh here, so every view comes back in its layout default
        // state; the preview and torch icons are therefore restored at the end from trtcCloud and
        // isFlashOn.
        mDataBinding = DataBindingUtil.setContentView(this, getLayoutId())
        mDataBinding.lifecycleOwner = this
        // ViewModelProvider returns the instance already tied to this activity, so view-model
        // state survives the rebuild.
        viewModel = ViewModelProvider(this).get(getViewModelClass(this))
        ImmersionBar.with(this).transparentStatusBar().statusBarColor(R.color.transparent).run {
            statusBarView(getStatusBarView())
            navigationBarColor(navigationBarColor).init()
        }
        init()
        initDataObserver()
        // The preview below then draws into the new layout's video view.
        val trtcParams = TRTCCloudDef.TRTCParams().apply {
            this.sdkAppId = mSdkAppId.toInt()
            this.userId = mUserId
            this.roomId = this@CameraActivity.roomId
            this.userSig = mUserSig
        }
        // Both branches repeat the room entry with the same params and differ only in
        // videoResolutionMode (1 in portrait, 0 otherwise). Every call is null-safe, so they do
        // nothing when the rebuild above left no session running.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val encParam = TRTCCloudDef.TRTCVideoEncParam().apply {
                this.enableAdjustRes = false
                this.videoResolution = 62
                videoResolutionMode = 1
            }
            trtcCloud?.setVideoEncoderParam(encParam)
            // Reusing isFrontCamera keeps whichever camera was active before the rotation.
            trtcCloud?.startLocalPreview(deviceManager?.isFrontCamera ?: false, mDataBinding.videoView);
            trtcCloud?.startLocalAudio(1)
            trtcCloud?.setVideoEncoderParam(encParam)
            trtcCloud?.enterRoom(trtcParams, 0)
        } else {
            val encParam = TRTCCloudDef.TRTCVideoEncParam().apply {
                this.enableAdjustRes = false
                this.videoResolution = 62
                videoResolutionMode = 0
            }
            trtcCloud?.setVideoEncoderParam(encParam)
            trtcCloud?.startLocalPreview(deviceManager?.isFrontCamera ?: false, mDataBinding.videoView);
            trtcCloud?.startLocalAudio(1)
            trtcCloud?.setVideoEncoderParam(encParam)
            trtcCloud?.enterRoom(trtcParams, 0)
        }

        // The icons follow trtcCloud rather than a room callback, since the new layout starts in
        // its default state.
        if (trtcCloud != null) {
            showOpenPreview()
        } else {
            showClosedPreview()
        }

        if (isFlashOn) {
            setTorchIconOn()
        } else {
            setTorchIconOff()
        }
    }

    /**
     * Ensures the room is left, the shared instance destroyed and the alarm silenced when the
     * activity goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopStreaming()
        alarmPlayer.release()
    }

    /**
     * The first callback opens the duration package screen; the second shows the reward ad and
     * then claims the reward's monitoring time.
     */
    private fun ensurePackage() {
        DialogHelper.showInsufficientTimeDialog(this, {
            val intent = Intent(this, DurationPackageActivity::class.java)
            startActivity(intent)
        }, {
            showRewardAd(onReward = {
                viewModel.seeVideoDuration()
            })
        })

    }

    /**
     * The first report is sent only after one full DEFAULT_REPORT_TIME, not at start. The loop
     * ends only on cancellation, either through cancelReport or when lifecycleScope is cancelled
     * as the activity is destroyed.
     */
    private fun startReport() {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBatteryChangedEvent(event: BatteryEvent) {
        // Sends only while a session exists; otherwise the event is dropped. The level travels as
        // its decimal text, so 85 becomes the bytes of "85".
        trtcCloud?.let {
            val cmdID = 5
            val cmdText = event.battery
            val msgData = cmdText.toString().toByteArray()
            it.sendCustomCmdMsg(cmdID, msgData, false, true)
        }
    }

    // Holds the activity weakly so the SDK callback does not keep it alive
    private class TrtcEventListener(activity: CameraActivity) : TRTCCloudListener() {

        private val activityRef = WeakReference(activity)

        override fun onEnterRoom(result: Long) {
            activityRef.get()?.showOpenPreview()
        }

        override fun onError(errCode: Int, errMsg: String, extraInfo: Bundle) {
            // Nothing happens once the activity has been collected. Only error code -3301 ends the
            // session; any other error just shows the toast.
            activityRef.get()?.let {
                ToastUtils.show("监控异常：$errMsg[$errCode]")
                if (errCode == -3301) {
                    it.stopStreaming()
                }
            }
        }

        override fun onExitRoom(reason: Int) {
            activityRef.get()?.showClosedPreview()
        }

        override fun onRecvCustomCmdMsg(userId: String?, cmdID: Int, seq: Int, msg: ByteArray?) {
            // Neither cmdID nor userId is checked, so any custom message is dispatched by its text
            // alone. Kotlin decodes the bytes as UTF-8.
            super.onRecvCustomCmdMsg(userId, cmdID, seq, msg)
            if (msg != null) {
                activityRef.get()?.dispatchCommand(String(msg))
            }
        }
    }
}
