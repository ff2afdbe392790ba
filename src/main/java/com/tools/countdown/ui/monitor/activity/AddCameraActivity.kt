/*
 * Runs a two-step flow for adding a camera to a scene. It reads the device ID, user ID and a
 * SceneBean from the launch intent. It then uses the shared isMonitoring flag to choose what the
 * two bottom buttons do. In the first step, the positive button checks the remaining duration and
 * VIP state before calling addCamera. Only that call's onSuccess switches the screen into the
 * second step. In the second step, the buttons rename the camera or open the monitor view. An
 * EventBus handler refreshes the displayed name after a rename.
 */
package com.tools.countdown.ui.monitor.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.View
import com.jallenia.base.base.BaseActivity
import com.monitorfy.assistant.R
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.databinding.ActivityAddCameraBinding
import com.tools.countdown.event.AddCameraEvent
import com.tools.countdown.ui.login.activity.DurationPackageActivity
import com.tools.countdown.ui.monitor.viewmodel.AddCameraViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.DialogHelper
import unnamed.UserState
import unnamed.hide
import unnamed.show

class AddCameraActivity : BaseActivity<AddCameraViewModel, ActivityAddCameraBinding>() {

    companion object {
        /**
         * The extra keys written here must match the ones initView reads back with !!, so any
         * other launch path must supply all three extras.
         */
        fun start(context: Context, cameraDeviceId: String, cameraUserId: String, value: SceneBean) {
            val intent = Intent(context, AddCameraActivity::class.java)
            intent.putExtra("CAMERA_DEVICE_ID", cameraDeviceId)
            intent.putExtra("CAMERA_USER_ID", cameraUserId)
            intent.putExtra("CAMERA_SCENE_DATA", value)
            context.startActivity(intent)
        }
    }

    private lateinit var cameraDeviceId: String
    private lateinit var cameraUserId: String
    private lateinit var sceneData: SceneBean

    /**
     * False during the add step and true after addCamera succeeds. Both button handlers branch on
     * it, and nothing in this class sets it back to false.
     */
    private var isMonitoring = false

    override fun initView() {
        // A missing extra throws NullPointerException here, before the screen is built.
        cameraDeviceId = intent.getStringExtra("CAMERA_DEVICE_ID")!!
        cameraUserId = intent.getStringExtra("CAMERA_USER_ID")!!
        // API 33 added the typed getParcelableExtra overload. Older releases use the deprecated
        // untyped call.
        sceneData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("CAMERA_SCENE_DATA", SceneBean::class.java)!!
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<SceneBean>("CAMERA_SCENE_DATA")!!
        }
        // The ad image shows only when ads are enabled, the remaining duration is nonzero and the
        // user is not VIP. For example, a free user with 0 remaining duration does not see it.
        if (UserState.userInfo.isAdEnabled && AccountState.getRemainingDuration() != 0 && UserState.userInfo.isVip.not()) {
            mDataBinding.ivAd.show()
        } else {
            mDataBinding.ivAd.hide()
        }
        mDataBinding.toolbar.tvTitle.text = "摄像头"
        // This starts as the raw device ID and is replaced by the camera's name once
        // onAddCameraEvent fires.
        mDataBinding.tvDeviceId.text = cameraDeviceId

        initListener()
    }

    override fun initDataObserver() {

    }

    override fun regEvent(): Boolean = true

    override fun initToolbar() {
        // Uses the toolbar setup hook to place a banner in flAd.
        showBannerAd(mDataBinding.flAd, "")
    }

    override fun getStatusBarView(): View {
        return mDataBinding.toolbar.vStatusBar
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_camera
    }

    private fun initListener() {
        mDataBinding.toolbar.ivBack.setOnClickListener {
            // 关闭界面
            finish()
        }

        mDataBinding.tvNegative.setOnClickListener {
            onActionClick(it)
        }

        mDataBinding.tvPositive.setOnClickListener {
            onConfirmClick(it)
        }
    }

    /**
     * The same negative button means cancel in the add step and view monitor in the naming step.
     * Both paths close this screen.
     */
    private fun onActionClick(view: View?) {
        if (isMonitoring) {
            // 查看监控
            viewModel.viewMonitor(this, sceneData)
            finish()
        } else {
            // 取消添加
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddCameraEvent(event: AddCameraEvent) {
        // Runs on the main thread, so it can touch views directly. The !! throws if the view model
        // holds no camera bean when the event arrives.
        val cameraBean = viewModel.getCameraBean()!!
        mDataBinding.tvDeviceId.text = cameraBean.name
    }

    private fun onConfirmClick(view: View?) {
        // 智能监控逻辑，分为两步
        if (isMonitoring) {
            // 第二步：给摄像头命名
            viewModel.renameCamera(this)
        } else {
            // 判断剩余时长
            if (AccountState.getRemainingDuration() == 0) {
                // With no remaining duration, VIP users go straight to the duration purchase
                // screen. Free users get a dialog whose second callback runs checkVipStatus and
                // then addSceneBuy. Its first callback does nothing.
                val isVip = UserState.userInfo.isVip
                if (isVip) {
                    // VIP用户，跳转购买界面
                    startActivity(Intent(this, DurationPackageActivity::class.java))
                } else {
                    // 免费用户，显示时长不足弹窗
                    DialogHelper.showInsufficientTimeDialog(this, {}, {
                        this.checkVipStatus(
                            onRead = {
                                viewModel.addSceneBuy()
                            },
                        )
                    })
                }
            } else {
                // A remaining duration other than 0 (including a negative value) reaches this
                // branch. Non-VIP users pass through checkVipStatus before addCamera, while VIP
                // users call addCamera directly. Both onSuccess blocks perform the same switch
                // into the naming step.
                val vipStatus = UserState.userInfo.isVip
                if (vipStatus.not()) {
                    this.checkVipStatus(
                        onRead = {
                            viewModel.addCamera(
                                cameraDeviceId,
                                cameraUserId,
                                sceneData,
                                onSuccess = {
                                    isMonitoring = true
                                    mDataBinding.tvNegative.text = "查看监控"
                                    mDataBinding.tvPositive.text = "给摄像头命名"

                                    mDataBinding.ivAd.hide()

                                    mDataBinding.tvNegative.getShapeBuilder()?.run {
                                        // Recolors the negative button's shape background so it
                                        // looks different in the naming step. The button's text is
                                        // changed just above.
                                        setSolidColor(Color.parseColor("#FFDDE8FE"))
                                    }?.into(mDataBinding.tvNegative)
                                }
                            )
                        },
                    )
                } else {
                    // 第一步：添加摄像头
                    viewModel.addCamera(
                        cameraDeviceId,
                        cameraUserId,
                        sceneData,
                        onSuccess = {
                            isMonitoring = true
                            mDataBinding.tvNegative.text = "查看监控"
                            mDataBinding.tvPositive.text = "给摄像头命名"

                            mDataBinding.ivAd.hide()

                            mDataBinding.tvNegative.getShapeBuilder()?.run {
                                setSolidColor(Color.parseColor("#FFDDE8FE"))
                            }?.into(mDataBinding.tvNegative)
                        }
                    )
                }
            }
        }
    }
}
