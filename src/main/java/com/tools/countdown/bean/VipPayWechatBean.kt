/*
 * Order reply for a WeChat payment: the order number and the prepay id.
 */
package com.tools.countdown.bean

data class VipPayWechatBean(val order_no: String = "", val prepay_id: String = "")
