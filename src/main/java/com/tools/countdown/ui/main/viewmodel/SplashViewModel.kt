package com.tools.countdown.ui.main.viewmodel

import android.os.Build
import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.tools.countdown.util.CommonUtil
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.ViewState
import unnamed.apiService
import unnamed.handleResult
import unnamed.onSuccess
import unnamed.request

class SplashViewModel : BaseViewModel<ViewState<*>>() {

    fun touristLogin(onLogin: () -> Unit) {
        viewModelScope.launch {
            request {
                apiService().doRegisterTourist(
                    hashMapOf<String, String>().apply {
                        put("deviceId", AccountState.deviceId)
                        put("model", Build.MODEL)
                        put("realChannel", CommonUtil.getRealChannel())
                    }
                )
            }.onSuccess {
                AccountState.saveLoginInfo(it)
                onLogin()
            }.handleResult()
        }
    }

}
