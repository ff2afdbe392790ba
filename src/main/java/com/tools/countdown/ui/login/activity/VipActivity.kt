/*
 * Loads the combos of comboType on creation and lists them as plain text rows built in code, with
 * the selected row highlighted. A pay button orders the selected combo and hands the order number
 * to the pay call. A paid result posts PayFinishEvent and closes the screen; any other result
 * shows an unfinished note. Subclasses change only comboType and screenTitle.
 */
package com.tools.countdown.ui.login.activity

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.bean.VipComboModel
import com.tools.countdown.databinding.ActivityVipBinding
import com.tools.countdown.event.PayFinishEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import standin.PayStandIn
import unnamed.ApiHelper
import unnamed.ToastUtils
import unnamed.dp

/** The VIP combos from the server; an order goes to WeChat Pay or Alipay. */
open class VipActivity : BaseActivity<BaseViewModel<*>, ActivityVipBinding>() {
    /** 1: VIP membership, 2: duration packages. */
    protected open val comboType = 1
    protected open val screenTitle = "开通会员"
    /**
     * Empty until the reply arrives, so before then buy shows the choose-a-package toast.
     */
    private var combos = listOf<VipComboModel>()
    /**
     * Index into combos; it is 0 by default, so the first row starts selected.
     */
    private var selected = 0

    override fun getLayoutId() = R.layout.activity_vip

    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    override fun initView() {
        mDataBinding.toolbar.tvTitle.text = screenTitle
        mDataBinding.toolbar.ivBack.setOnClickListener { finish() }
        mDataBinding.tvPayWechat.setOnClickListener { buy(wechat = true) }
        mDataBinding.tvPayAli.setOnClickListener { buy(wechat = false) }
        lifecycleScope.launch {
            val result = ApiHelper.safeCall { ApiHelper.getApiService().getVipConfig(hashMapOf("type" to comboType)) }
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                combos = it
                showCombos()
            })
        }
    }

    override fun initDataObserver() {}

    private fun showCombos() {
        // Rebuilds every row on each tap, so the colours always follow selected.
        mDataBinding.llCombos.removeAllViews()
        combos.forEachIndexed { index, combo ->
            mDataBinding.llCombos.addView(TextView(this).apply {
                // The row text is the name followed by the price with a yuan sign.
                text = "${combo.name}  ¥${combo.price}"
                textSize = 16f
                setPadding(16.dp, 12.dp, 16.dp, 12.dp)
                setTextColor(if (index == selected) Color.WHITE else Color.parseColor("#FF333333"))
                setBackgroundColor(if (index == selected) Color.parseColor("#FF397AF9") else Color.parseColor("#FFF2F2F2"))
                setOnClickListener {
                    selected = index
                    showCombos()
                }
            })
        }
    }

    private fun buy(wechat: Boolean) {
        // getOrNull covers both an empty list and an index past its end.
        val combo = combos.getOrNull(selected) ?: return ToastUtils.show("请选择套餐")
        lifecycleScope.launch {
            val params = hashMapOf<String, Any>("comboId" to combo.id)
            val api = ApiHelper.getApiService()
            val orderNo = if (wechat) {
                // handleResult runs on every reply; only the order number is carried onward.
                ApiHelper.safeCall { api.buyVipWechat(params) }.also(ApiHelper::handleResult).data?.order_no
            } else {
                ApiHelper.safeCall { api.buyVipAli(params) }.also(ApiHelper::handleResult).data?.order_no
            }
            // Without an order number, no payment starts.
            orderNo ?: return@launch
            PayStandIn.pay(this@VipActivity, orderNo) { paid ->
                if (paid) {
                    EventBus.getDefault().post(PayFinishEvent())
                    finish()
                } else {
                    mDataBinding.tvStatus.text = "支付未完成"
                }
            }
        }
    }
}
