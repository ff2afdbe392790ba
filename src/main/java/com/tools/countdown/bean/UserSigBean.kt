/*
 * Reply carrying an SDK app id and a signature string for the user.
 */
package com.tools.countdown.bean

data class UserSigBean(val sdk_app_id: Int = 0, val user_sig: String = "")
