// Stand-in for WeChat Pay and Alipay, which cannot be had here: no payment can be made, so every
// order comes back unpaid. Only a test's own call may set [paidForTest].
package standin

import android.app.Activity

object PayStandIn {
    var paidForTest = false

    /** Hands the order to the payment app and reports whether it was paid. */
    fun pay(activity: Activity, orderNo: String, onResult: (paid: Boolean) -> Unit) {
        // Answers at once with paidForTest, opening no app.
        onResult(paidForTest)
    }
}
