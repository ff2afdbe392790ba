/*
 * Holds the camera-monitor screen's state in LiveData and fills it through coroutines on
 * viewModelScope, calling either MonitorService or the ApiHelper chain of safeCall, onSuccess and
 * handleResult. The main path starts in getSceneBean. It stores the scene list, keeps the
 * previously selected scene if it is still listed or else takes the default one, and then
 * refreshCameras loads either the server camera list for that scene or a fixed placeholder list
 * when not logged in. getCameraList turns cameras into adapter rows, adding type-0 rows between
 * them. rename and delete confirm through a dialog, then either reload here or call the caller's
 * callback and post RefreshMonitorEvent.
 */
package com.tools.countdown.ui.monitor.viewmodel

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.jallenia.base.base.CenterInfoBean
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.bean.SceneListBean
import com.tools.countdown.event.RefreshMonitorEvent
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ADD
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ITEM
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.CameraItem
import unnamed.DeviceItem
import unnamed.DialogHelper
import unnamed.MonitorService
import unnamed.ToastUtils
import unnamed.UserState

class MonitorViewModel : BaseViewModel<MonitorService>() {
    val cameraListLiveData = MutableLiveData<MutableList<CameraItem>>()
    /**
     * Counts only real cameras, not adapter rows, so it can differ from the size of
     * cameraListLiveData.
     */
    val cameraCountLiveData = MutableLiveData<Int>()
    val sceneBeanLiveData = MutableLiveData<SceneBean?>()
    val sceneListLiveData = MutableLiveData<SceneListBean?>()
    val deviceListLiveData = MutableLiveData<MutableList<DeviceItem>?>()
    /**
     * 监控使用时长
     */
    fun reportCameraDuration() {
        viewModelScope.launch {
            service.reportCameraDuration()
        }
    }
    /**
     * 查看视频时间
     */
    fun seeVideoDuration() {
        viewModelScope.launch {
            service.claimReward{
                ToastUtils.show("领取成功")
                // The empty callback is enough because getUserInfo already saves the refreshed
                // center info into AccountState.
                getUserInfo {
                }
            }
        }
    }
    /**
     * 获取设备告警列表
     */
    fun getCameraAlarmList() {
        viewModelScope.launch {
            // The request runs inside safeCall, the success block is applied through onSuccess,
            // and the outcome goes to handleResult. getSceneBean and getCameraList use the same
            // chain.
            val response = ApiHelper.safeCall {
                val params = hashMapOf<String, String>().apply {
                    put("deviceId", AccountState.deviceId)
                }
                ApiHelper.getApiService().getCameraAlarmList(params)
            }
            val result = ApiHelper.onSuccess(response) { bean->
                val items = mutableListOf<DeviceItem>()
                bean.list.forEachIndexed { index, deviceItem ->
                    items.add(DeviceItem(ITEM_TYPE_ITEM, deviceItem))
                }
                // Each response builds a new list and replaces the previous value as a whole.
                deviceListLiveData.value = items
            }
            ApiHelper.handleResult(result)
        }
    }
    /**
     * 通过微信授权码code绑定微信并保存登录信息
     */
    fun doBindWechat(code: String) {
        viewModelScope.launch {
            val result = service.bindWechat(hashMapOf<String, Any>().apply {
                put("code", code)
            })
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                AccountState.saveLoginInfo(it)
            })
        }
    }
    fun getSceneBean(onSuccess: (() -> Unit)? = null) {
        viewModelScope.launch {
            val response = ApiHelper.safeCall {
                val params = hashMapOf<String, Any>().apply {
                    put("deviceId", AccountState.deviceId)
                }
                ApiHelper.getApiService().getCameraScene(params)
            }
            val result = ApiHelper.onSuccess(response) { sceneListBean->
                sceneListLiveData.value = sceneListBean
                // On the first load the current value is null, so pickScene falls back to the
                // default scene.
                sceneBeanLiveData.value = pickScene(sceneBeanLiveData.value, sceneListBean)
                onSuccess?.invoke()
                // Must run after sceneBeanLiveData is set, because refreshCameras reads the
                // selected scene's id.
                refreshCameras()
            }
            ApiHelper.handleResult(result)
        }
    }

    private fun refreshCameras() {
        if (AccountState.isLoggedIn) getCameraList(sceneId = sceneBeanLiveData.value!!.id) else loadDefaultCameras()
    }

    private fun pickScene(oldScene: SceneBean?, respScene: SceneListBean): SceneBean? {
        var isExist = false
        // With no previous scene, -999 is the id to match, so only a listed scene with that id
        // would count as existing.
        val selectedId = oldScene?.id ?: -999
        var defaultScene: SceneBean? = null
        respScene.list.forEach {
            if (selectedId == it.id) isExist = true
            // If several scenes have is_default == 1, the last one in the list wins.
            if (it.is_default == 1) defaultScene = it
        }
        // Example: previous id 5 with listed ids 3 and 5 keeps the old scene; listed ids 3 and 7
        // with 7 marked default gives scene 7. If the old scene is gone and no scene is marked
        // default, the `!!` throws.
        return if (isExist) oldScene!! else defaultScene!!
    }

    /** 未登录时的默认列表 */
    fun loadDefaultCameras() {
        // Shows the ITEM_TYPE_ADD row followed by one type-0 row, without asking the server.
        val all = mutableListOf<CameraItem>().apply {
            add(CameraItem(ITEM_TYPE_ADD, null))
            add(CameraItem(0, null))
        }
        // 更新cameraList
        cameraListLiveData.value = all
        cameraCountLiveData.value = 0 //保持0
    }

    fun getUserInfo(onResult: (CenterInfoBean) -> Unit) {
        viewModelScope.launch {
            // Center info is saved before onResult runs, so the callback already sees the updated
            // AccountState.
            service.getCenterInfo {
                AccountState.saveCenterInfo(it)
                onResult(it)
            }
        }
    }

    fun doOneClickLogin(accessToken: String) {
        viewModelScope.launch {
            val result = service.loginByToken(hashMapOf<String, Any>().apply {
                put("accessToken", accessToken)
            })
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                // On success the returned login info is stored, the same as in doBindWechat.
                AccountState.saveLoginInfo(it)
            })
        }
    }

    fun getCameraList(sceneId: Int) {
        viewModelScope.launch {
            val response = ApiHelper.safeCall {
                val params = hashMapOf<String, Any>().apply {
                    put("deviceId", AccountState.deviceId)
                    put("sceneId", sceneId)
                }
                ApiHelper.getApiService().getCameraList(params)
            }
            val result = ApiHelper.onSuccess(response) { data ->
                val all = mutableListOf<CameraItem>()

                if (data.data.isNotEmpty()) {
                    var pos1 = 0
                    // pos1 starts at 0 and moves up by 2 each time a type-0 row is added. With
                    // three cameras and canAddCamera true, the rows are item, 0, item, item, 0. If
                    // canAddCamera is false, no type-0 rows are added.
                    data.data.forEachIndexed { index, bean ->
                        all.add(CameraItem(ITEM_TYPE_ITEM, bean))
                        if (index == pos1 && UserState.userInfo.canAddCamera()) {
                            pos1 += 2
                            all.add(CameraItem(0, null))
                        }
                    }
                } else {
                    // With no cameras, the list holds an add row and, if allowed, one type-0 row,
                    // while the count stays 0.
                    all.add(CameraItem(ITEM_TYPE_ADD, null))
                    if (UserState.userInfo.canAddCamera()) all.add(CameraItem(0, null))
                }
                cameraCountLiveData.value = data.data.size
                cameraListLiveData.value = all
            }
            ApiHelper.handleResult(result)
        }
    }
    fun rename(activity: FragmentActivity, bean: CameraBean,onRenamed: ((new: String) -> Unit)? = null) {
        DialogHelper.showRenameDialog(
            activity = activity,
            title = "重命名",
            content = bean.name,
            emptyToastText = "请输入设备名",
            hint = "请输入设备名",
            onPositiveClick = { newName ->
                viewModelScope.launch {
                    service.renameCamera(newName, bean.id) {
                        ToastUtils.show("修改成功")
                        // Without a callback, the current scene's list is reloaded here, which
                        // needs a selected scene. With a callback, the caller updates its own view
                        // and the event tells other listeners to refresh.
                        if (onRenamed == null) {
                            getCameraList(sceneId = sceneBeanLiveData.value!!.id)
                        } else {
                            onRenamed.invoke(newName)
                            EventBus.getDefault().post(RefreshMonitorEvent())
                        }
                    }

                }
            },
        )
    }

    fun delete(activity: FragmentActivity, bean: CameraBean,onSuccess: (() -> Unit)? = null) {
        DialogHelper.showTipsDialog(
            activity = activity,
            title = "温馨提示",
            content = "确认要删除吗?",
            onPositiveClick = {
                viewModelScope.launch {
                    service.deleteCamera(bean.id) {
                        ToastUtils.show("删除成功")
                        if (onSuccess == null) {
                            // getSceneBean reloads the scenes and then the cameras, so the
                            // selection is checked again after the delete.
                            getSceneBean()
                        } else {
                            onSuccess.invoke()
                            EventBus.getDefault().post(RefreshMonitorEvent())
                        }
                    }
                }
            },
        )
    }
}
