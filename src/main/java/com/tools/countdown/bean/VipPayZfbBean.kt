/*
 * Order reply for an Alipay payment: the order number and the order info string.
 */
package com.tools.countdown.bean

data class VipPayZfbBean(val order_no: String = "", val order_info: String = "")
