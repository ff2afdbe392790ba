/*
 * Holds an on/off flag and a list of remark strings as LiveData for the UI to observe. Each edit
 * saves the new value through AccountState and then refreshes FloatWindowHelper. restoreState
 * reloads both values from AccountState.
 */
package com.tools.countdown.ui.float_.viewmodel

import androidx.lifecycle.MutableLiveData
import com.jallenia.base.base.BaseViewModel
import unnamed.AccountState
import unnamed.BaseRepository
import unnamed.CollectionUtils
import unnamed.FloatWindowHelper

class FloatRemarkViewModel : BaseViewModel<BaseRepository<*>>() {

    private val enabled = MutableLiveData<Boolean>(false)
    private val remarks = MutableLiveData<List<String>>(CollectionUtils.defaultList())

    fun getRemarks(): MutableLiveData<List<String>> = remarks

    /**
     * Builds a copy of the list and replaces the entry at p, so observers receive a new list
     * object; p must be within the list's current bounds or the assignment throws.
     */
    fun updateRemark(p: Int, remark: String) {
        val items = ArrayList<String>()
        items.addAll(remarks.value!!)
        items[p] = remark
        remarks.value = items
        AccountState.saveRemarks(items)
        // Let the floating window pick up the new remarks
        FloatWindowHelper.getInstance().refresh()
    }

    fun toggleEnabled() {
        // A null value counts as off, so toggling from null turns the flag on.
        enabled.value = enabled.value != true
        AccountState.saveEnabled(enabled.value == true)
        FloatWindowHelper.getInstance().refresh()
    }

    fun restoreState() {
        enabled.value = AccountState.isEnabled()
        remarks.value = AccountState.getRemarks()
        // Shows the window on return from the permission screen, without asking again.
        FloatWindowHelper.getInstance().refresh(askPermission = false)
    }

    fun getEnabled(): MutableLiveData<Boolean> = enabled
}
