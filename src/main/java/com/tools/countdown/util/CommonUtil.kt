/*
 * Gives the app's channel string as AppInfo reports it.
 */
package com.tools.countdown.util

import com.jallenia.base.manager.AppInfo

object CommonUtil {
    fun getRealChannel(): String = AppInfo.channel
}
