/*
 * logout clears account state locally and calls back at once. deleteAccount asks the server first,
 * and only a successful reply leads to the same local logout.
 */
package com.tools.countdown.ui.mine.viewmodel

import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.MonitorService

class AccountSettingViewModel : BaseViewModel<MonitorService>() {

    fun logout(onDone: () -> Unit) {
        AccountState.logout()
        onDone()
    }

    /** Unregisters the account on the server, then clears it here. */
    fun deleteAccount(onDone: () -> Unit) {
        viewModelScope.launch {
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().unregister(hashMapOf("deviceId" to AccountState.deviceId))
            }
            // On failure nothing is cleared and onDone is not called.
            if (result.isSuccess()) logout(onDone) else ApiHelper.handleResult(result)
        }
    }
}
