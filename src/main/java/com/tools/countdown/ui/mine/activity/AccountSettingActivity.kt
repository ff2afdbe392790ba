/*
 * Account settings screen that shows the stored avatar and nickname, with logout and account
 * deletion each behind a confirmation dialog. Confirming calls the matching view model method,
 * whose callback closes the screen.
 */
package com.tools.countdown.ui.mine.activity

import android.view.View
import com.bumptech.glide.Glide
import com.jallenia.base.base.BaseActivity
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.ActivityAccountSettingBinding
import com.tools.countdown.ui.mine.viewmodel.AccountSettingViewModel
import unnamed.AccountState
import unnamed.DialogHelper

class AccountSettingActivity :BaseActivity<AccountSettingViewModel, ActivityAccountSettingBinding>(){

    override fun initView() {
        with(mDataBinding) {
            toolbar.tvTitle.text = ""

            // Glide shows the default avatar drawable in place of the stored avatar URL until an
            // image is loaded.
            Glide.with(this@AccountSettingActivity)
                .load(AccountState.avatarUrl)
                .placeholder(R.drawable.ic_avatar_default)
                .into(avatar)

            nickname.text = AccountState.nickname

            // Listeners are attached after the avatar and nickname are filled in.
            initListener()

        }
    }

    private fun initListener() {
        with(mDataBinding) {
            logoutBtn.setOnClickListener(::onLogoutClick)
            deleteBtn.setOnClickListener(::onDeleteAccountClick)
            toolbar.ivBack.setOnClickListener(::onBackClick)
        }
    }

    /**
     * The v parameter exists only so this method fits View.OnClickListener as a method reference.
     */
    private fun onLogoutClick(v: View) {
        DialogHelper.showTipsDialog(
            activity = this@AccountSettingActivity,
            title = "是否确定退出当前账号？",
            content = "",
            positiveText = "退出"
        ) {
            // The lambda passed to the dialog starts the logout, and the activity finishes only
            // when the view model invokes its callback.
            viewModel.logout {
                finish()
            }
        }
    }

    private fun onDeleteAccountClick(v: View) {
        DialogHelper.showTipsDialog(
            activity = this@AccountSettingActivity,
            title = "是否注销当前账号？",
            content = "注销账号后账号内数据将被清空且无法恢复账号，还请谨慎操作",
            positiveText = "注销"
        ) {
            // Same flow as logout, but the dialog warns that deletion clears the account's data
            // and cannot be undone.
            viewModel.deleteAccount {
                finish()
            }
        }
    }

    /**
     * Back closes the screen with finish directly, whereas AboutUsActivity goes through
     * onBackPressed.
     */
    private fun onBackClick(v: View) {
        finish()
    }

    override fun getStatusBarView(): View = mDataBinding.toolbar.vStatusBar

    /**
     * No observers, because results arrive through the callbacks handed to the view model.
     */
    override fun initDataObserver() {

    }

    override fun getLayoutId() = R.layout.activity_account_setting

}
