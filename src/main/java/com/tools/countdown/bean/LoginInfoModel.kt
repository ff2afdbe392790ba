package com.tools.countdown.bean

/** Reply of every login call; [token] goes into the `token` header of later calls. */
data class LoginInfoModel(
    val token: String = "",
    val id: Int = 0,
    val user_id: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val is_vip: Int = 0,
    val is_forever_vip: Int = 0,
    val vip_expire_time: String = "",
    val duration: Int = 0,
    val is_new_user: Int = 0
)
