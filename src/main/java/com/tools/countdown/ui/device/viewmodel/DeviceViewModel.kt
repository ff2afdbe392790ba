/*
 * Runs device screen requests in viewModelScope and exposes their results through LiveData or a
 * callback. Each request follows the same order on one result: safeCall, then onSuccess, then
 * handleResult. A successful alarm unlock reloads the alarm list, so deviceItems refreshes after
 * each unlock.
 */
package com.tools.countdown.ui.device.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.jallenia.base.base.BaseViewModel
import com.jallenia.tools.model.JokeResult
import com.tools.countdown.bean.CameraDurationBean
import com.tools.countdown.ui.monitor.adapter.ITEM_TYPE_ITEM
import kotlinx.coroutines.launch
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.DefaultNameProvider
import unnamed.DeviceItem
import unnamed.DeviceRepository
import unnamed.ToastUtils

class DeviceViewModel : BaseViewModel<DeviceRepository>() {

    fun init() {}

    /**
     * Starts from DefaultNameProvider.names(); loadDefaultNames replaces it with
     * AccountState.defaultNames().
     */
    private var defaultNames = MutableLiveData<List<String>>(DefaultNameProvider.names())
    private var loading = MutableLiveData(false)
    private val jokeResult = MutableLiveData<JokeResult>()
    private val deviceItems = MutableLiveData<List<DeviceItem>>()

    fun getJokeResult(): MutableLiveData<JokeResult> {
        return jokeResult
    }

    fun loadDefaultNames() {
        defaultNames.value = AccountState.defaultNames()
    }

    fun getDeviceItems(): MutableLiveData<List<DeviceItem>> {
        return deviceItems
    }

    /**
     * On success this shows a toast and calls getCameraAlarmList, which launches its own
     * coroutine, so the reload runs separately from this one.
     */
    fun setUnlockAlarm(id: Int) {
        viewModelScope.launch {

            val result = ApiHelper.safeCall {
                // The id is sent as a string, alongside the stored AccountState.deviceId.
                val params = hashMapOf("deviceId" to AccountState.deviceId, "id" to id.toString())
                ApiHelper.getApiService().unlockCameraAlarm(params)
            }
            ApiHelper.onSuccess(result) {
                ToastUtils.show("解锁成功")
                getCameraAlarmList()
            }

            ApiHelper.handleResult(result)

        }
    }

    fun getCameraAlarmList() {
        viewModelScope.launch {
            val result = ApiHelper.safeCall {
                val params = hashMapOf("deviceId" to AccountState.deviceId)
                ApiHelper.getApiService().getCameraAlarmList(params)
            }

            ApiHelper.onSuccess(result) {
                // Each alarm in it.list becomes one DeviceItem of ITEM_TYPE_ITEM, in list order;
                // an empty response posts an empty list.
                val items = mutableListOf<DeviceItem>()

                // 添加闹钟部分
                it.list.forEach { alarm ->
                    items.add(DeviceItem(ITEM_TYPE_ITEM, alarm))
                }

                // 更新 LiveData
                deviceItems.value = items
            }
            ApiHelper.handleResult(result)

        }
    }

    fun getLoading(): MutableLiveData<Boolean> {
        return loading
    }

    /**
     * Sends an empty parameter map and passes the bean to onResult only on success; the call is
     * cancelled with viewModelScope if the view model is cleared first.
     */
    fun getUserInfo(onResult: (CameraDurationBean) -> Unit) {
        viewModelScope.launch {
            val result = ApiHelper.safeCall {
                val params = hashMapOf<String, Any>()
                ApiHelper.getApiService().getCameraDuration(params)

            }
            ApiHelper.onSuccess(result) {
                onResult(it)
            }
            ApiHelper.handleResult(result)

        }
    }


}
