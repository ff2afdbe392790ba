package com.jallenia.base.base

/** The account shown in the personal center; [duration] is the remaining monitoring time in seconds. */
data class CenterInfoBean(
    val user_id: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val is_vip: Int = 0,
    val is_forever_vip: Int = 0,
    val vip_expire_time: String = "",
    val duration: Int = 0
)
