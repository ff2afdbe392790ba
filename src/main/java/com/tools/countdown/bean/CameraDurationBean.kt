package com.tools.countdown.bean

/** Remaining monitoring time in seconds. */
data class CameraDurationBean(val duration: Int = 0)
