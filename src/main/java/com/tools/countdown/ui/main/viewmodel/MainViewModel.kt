package com.tools.countdown.ui.main.viewmodel

import com.jallenia.base.base.BaseViewModel
import unnamed.AccountState
import unnamed.MonitorService

class MainViewModel : BaseViewModel<MonitorService>() {

    /** The guide's benefit has been received. */
    fun markGuideShown() {
        AccountState.hasReceivedReward = true
    }
}
