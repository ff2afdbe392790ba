/*
 * Registers the device as a tourist account in a coroutine tied to the view model's lifetime. It
 * then stores the returned login info and tells the caller.
 */
package com.tools.countdown.ui.main.viewmodel

import android.os.Build
import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.tools.countdown.util.CommonUtil
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.ViewState

class SplashViewModel : BaseViewModel<ViewState<*>>() {

    fun touristLogin(onLogin: () -> Unit) {
        viewModelScope.launch {
            // The request runs inside ApiHelper.safeCall, and its result goes to handleResult
            // wrapped by onSuccess.
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().doRegisterTourist(
                    hashMapOf<String, String>().apply {
                        put("deviceId", AccountState.deviceId)
                        put("model", Build.MODEL)
                        put("realChannel", CommonUtil.getRealChannel())
                    }
                )
            }
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                // Login info is saved before onLogin runs, so the callback sees the stored
                // account.
                AccountState.saveLoginInfo(it)
                onLogin()
            })
        }
    }

}
