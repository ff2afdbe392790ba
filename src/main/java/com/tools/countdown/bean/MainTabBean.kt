/*
 * A tab's label with its selected and default icon resource ids.
 */
package com.tools.countdown.bean

data class MainTabBean(val tabName: String, val selectedIcon: Int, val defaultIcon: Int)
