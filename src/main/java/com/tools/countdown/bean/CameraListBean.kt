/*
 * Reply wrapper holding the account's camera list.
 */
package com.tools.countdown.bean

data class CameraListBean(val data: List<CameraBean> = emptyList())
