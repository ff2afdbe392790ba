/*
 * Reply wrapper holding the list of sound items.
 */
package com.tools.countdown.bean

data class DeviceListBean(val list: List<DeviceBean> = emptyList())
