/*
 * Records the guide reward locally at once, then claims it through the service, refreshing account
 * state in the callback it passes.
 */
package com.tools.countdown.ui.main.viewmodel

import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.MonitorService

class MainViewModel : BaseViewModel<MonitorService>() {

    /** The guide's benefit is claimed on the server and marked received for today. */
    fun markGuideShown() {
        AccountState.hasReceivedReward = true
        viewModelScope.launch { service.claimReward { AccountState.refresh() } }
    }
}
