package com.tools.countdown.ui.monitor.viewmodel

import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.jallenia.base.base.CenterInfoBean
import com.didichuxing.doraemonkit.util.ToastUtils
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.CameraService

class CameraViewModel : BaseViewModel<CameraService>() {

    /**
     * The fetched info is saved to AccountState before onResult sees it.
     */
    fun getUserInfo(onResult: (CenterInfoBean) -> Unit) {
        viewModelScope.launch {
            getService().getCenterInfo {
                AccountState.saveUserInfo(it)
                onResult.invoke(it)
            }
        }
    }
    //上報摄像头时长
    fun reportCameraDuration() {
        viewModelScope.launch {
            getService().reportDuration()
        }
    }
    //看視頻
    fun seeVideoDuration() {
        viewModelScope.launch {
            // After a successful claim, the stored user info is refreshed in a separate coroutine.
            // The toast does not wait for that refresh.
            getService().claimReward {
                getUserInfo {

                }
                ToastUtils.Lw48("领取成功")
            }
        }
    }
}
