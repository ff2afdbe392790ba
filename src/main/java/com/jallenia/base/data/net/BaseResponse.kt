/*
 * Generic reply wrapper; only code 200 counts as success, and any other code, including the
 * default 0, fails.
 */
package com.jallenia.base.data.net

/** Envelope of every API reply: [code] is [SUCCESS] when [data] is valid, else [msg] says why. */
data class BaseResponse<T>(val code: Int = 0, val msg: String = "", val data: T? = null) {
    fun isSuccess() = code == SUCCESS

    companion object {
        const val SUCCESS = 200
    }
}
