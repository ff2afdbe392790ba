/*
 * Fetches center info through the service and stores it in AccountState before calling back, so
 * the caller reads the saved data.
 */
package com.tools.countdown.ui.mine.viewmodel

import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.MonitorService

class MineViewModel : BaseViewModel<MonitorService>() {

    /** Fetches and saves the center info, then calls [onResult]. */
    fun getCenterInfo(onResult: () -> Unit) {
        viewModelScope.launch {
            service.getCenterInfo {
                AccountState.saveCenterInfo(it)
                onResult()
            }
        }
    }
}
