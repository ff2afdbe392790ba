/*
 * Drives the add-camera flow of a scene. addCamera registers a scanned camera on the server and
 * keeps the returned CameraBean, and renameCamera and viewMonitor act on that bean, so both do
 * nothing until an add has succeeded. Changes go out over EventBus: RefreshMonitorEvent after an
 * add or a rename, and AddCameraEvent after a rename. Server calls run in viewModelScope, so they
 * stop when the view model is cleared, and their failures end as a toast through ApiHelper or
 * MonitorService.
 */
package com.tools.countdown.ui.monitor.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.event.AddCameraEvent
import com.tools.countdown.event.RefreshMonitorEvent
import com.tools.countdown.ui.monitor.activity.MonitorActivity
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.DialogHelper
import unnamed.MonitorService
import unnamed.ToastUtils

class AddCameraViewModel : BaseViewModel<MonitorService>() {
    /**
     * Set only by a successful addCamera and null until then.
     */
    private var cameraBean: CameraBean? = null

    fun getCameraBean(): CameraBean? = cameraBean

    /** Adds the scanned camera to the scene on the server. */
    fun addCamera(cameraDeviceId: String, cameraUserId: String, sceneData: SceneBean, onSuccess: () -> Unit) {
        viewModelScope.launch {
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().addCamera(
                    hashMapOf("cameraDeviceId" to cameraDeviceId, "cameraUserId" to cameraUserId, "sceneId" to sceneData.id)
                )
            }
            // handleResult toasts a failed or network-error result. The success block needs
            // non-null data, so the bean is kept only when the server returned one.
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                cameraBean = it
                EventBus.getDefault().post(RefreshMonitorEvent())
                onSuccess()
            })
        }
    }

    /** Names the added camera on the server; AddCameraEvent tells the screen. */
    fun renameCamera(activity: FragmentActivity) {
        val bean = cameraBean ?: return
        DialogHelper.showRenameDialog(activity = activity, title = "给摄像头命名", content = bean.name, hint = "请输入摄像头名称") { name ->
            viewModelScope.launch {
                service.renameCamera(name, bean.id) {
                    // The kept bean is updated in place before the events go out, so a listener
                    // that reads it sees the new name.
                    bean.name = name
                    EventBus.getDefault().post(AddCameraEvent())
                    EventBus.getDefault().post(RefreshMonitorEvent())
                }
            }
        }
    }

    fun viewMonitor(activity: FragmentActivity, sceneData: SceneBean) {
        cameraBean?.let { MonitorActivity.start(activity, it, sceneData) }
    }

    /** Monitoring time bought by watching a video. */
    fun addSceneBuy() {
        viewModelScope.launch {
            // claimReward toasts the server's message on failure. On success, AccountState.refresh
            // fetches the remaining duration again.
            service.claimReward {
                ToastUtils.show("领取成功")
                AccountState.refresh()
            }
        }
    }
}
