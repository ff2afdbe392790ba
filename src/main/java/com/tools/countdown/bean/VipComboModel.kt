package com.tools.countdown.bean

/** A product: [type] 1 = VIP membership ([duration] in days, 0 = forever), 2 = duration package ([duration] in seconds). */
data class VipComboModel(
    val id: Int = 0,
    val name: String = "",
    val price: String = "",
    val duration: Int = 0,
    val type: Int = 0
)
