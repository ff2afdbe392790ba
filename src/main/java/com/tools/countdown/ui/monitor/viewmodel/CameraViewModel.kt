/*
 * Runs account and camera requests in viewModelScope, so they stop with the ViewModel, and hands
 * results back through callbacks.
 */
package com.tools.countdown.ui.monitor.viewmodel

import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.jallenia.base.base.CenterInfoBean
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.MonitorService
import unnamed.ToastUtils

class CameraViewModel : BaseViewModel<MonitorService>() {

    fun getUserInfo(onResult: (CenterInfoBean) -> Unit) {
        viewModelScope.launch {
            // The info is saved to AccountState before onResult runs, so code reading AccountState
            // from the callback sees the new values.
            service.getCenterInfo {
                AccountState.saveCenterInfo(it)
                onResult.invoke(it)
            }
        }
    }
    //上報摄像头时长
    fun reportCameraDuration() {
        viewModelScope.launch {
            service.reportCameraDuration()
        }
    }
    //警报声地址：服务器警报列表中 id 对应的 url
    fun getAlarmUrl(id: Int, onResult: (String) -> Unit) {
        viewModelScope.launch {
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().getCameraAlarmList(hashMapOf("deviceId" to AccountState.deviceId))
            }
            ApiHelper.handleResult(ApiHelper.onSuccess(result) { list ->
                list.list.firstOrNull { it.id == id }?.let { onResult(it.url) }
            })
        }
    }
    //看視頻
    fun seeVideoDuration() {
        viewModelScope.launch {
            service.claimReward {
                // After the reward is claimed, this reloads and saves account info; the empty
                // callback means the caller needs nothing from it.
                getUserInfo {

                }
                ToastUtils.show("领取成功")
            }
        }
    }
}
