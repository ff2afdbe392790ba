/*
 * Two independent requests share the phone field: sendCode asks the server to send a code, and
 * login posts the phone, the code and the device id. On a successful login the reply is saved in
 * AccountState, a LoginEvent informs other screens, and the screen closes.
 */
package com.tools.countdown.ui.login.activity

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseViewModel
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivitySmsLoginBinding
import com.tools.countdown.event.LoginEvent
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.ToastUtils

/** Logs in with the phone number and the code the server sends to it. */
class SmsLoginActivity : BaseActivity<BaseViewModel<*>, ActivitySmsLoginBinding>() {
    override fun getLayoutId() = R.layout.activity_sms_login

    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    override fun initView() {
        mDataBinding.toolbar.tvTitle.text = "手机号登录"
        mDataBinding.toolbar.ivBack.setOnClickListener { finish() }
        mDataBinding.tvSendCode.setOnClickListener { sendCode() }
        mDataBinding.tvLogin.setOnClickListener { login() }
    }

    override fun initDataObserver() {}

    /**
     * Trimmed, so spaces around the number are neither sent nor counted as input.
     */
    private fun phone() = mDataBinding.etPhone.text.toString().trim()

    private fun sendCode() {
        val phone = phone()
        // Returns right after the toast, so an empty number makes no request.
        if (phone.isEmpty()) return ToastUtils.show("请输入手机号")
        lifecycleScope.launch {
            val result = ApiHelper.safeCall { ApiHelper.getApiService().sendMobileCode(hashMapOf("phone" to phone)) }
            // Only the failure path goes to handleResult; success shows its own message.
            if (result.isSuccess()) ToastUtils.show("验证码已发送") else ApiHelper.handleResult(result)
        }
    }

    private fun login() {
        val phone = phone()
        val code = mDataBinding.etCode.text.toString().trim()
        if (phone.isEmpty()) return ToastUtils.show("请输入手机号")
        // The phone is checked before the code, so when both are empty only the phone prompt
        // shows.
        if (code.isEmpty()) return ToastUtils.show("请输入验证码")
        lifecycleScope.launch {
            val result = ApiHelper.safeCall {
                ApiHelper.getApiService().phoneLogin(hashMapOf("phone" to phone, "code" to code, "deviceId" to AccountState.deviceId))
            }
            // The save, the event and finish all sit in the onSuccess block and run after the
            // reply arrives.
            ApiHelper.handleResult(ApiHelper.onSuccess(result) {
                AccountState.saveLoginInfo(it)
                EventBus.getDefault().post(LoginEvent())
                finish()
            })
        }
    }
}
