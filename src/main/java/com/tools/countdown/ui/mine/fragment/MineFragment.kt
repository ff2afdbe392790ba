/*
 * Shows the account tab: it draws profile, VIP and remaining-time views from AccountState and
 * UserState.config, and opens screens or web pages when rows are tapped. initView sets the status
 * bar and config-driven rows and wires the clicks. lazyLoadData loads the feed ad and runs
 * updateLoginViews; tab-change and login events run it again. The ad events set adFeedPending,
 * UserState.adRemoved and the ad view's visibility, and onResume uses up the pending flag once.
 * The @Subscribe handlers run on the main thread.
 */
package com.tools.countdown.ui.mine.fragment

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.jallenia.ad.startover.AdInit
import com.jallenia.base.base.BaseActivity
import com.jallenia.base.base.BaseLazyFragment
import com.jallenia.base.view.activity.WebViewActivity
import com.gyf.immersionbar.ImmersionBar
import com.monitorfy.assistant.R
import com.tools.countdown.databinding.FragmentUserBinding
import com.tools.countdown.event.AddAdStartFeed
import com.tools.countdown.event.LoginEvent
import com.tools.countdown.event.PayFinishEvent
import com.tools.countdown.event.RemoveAdStartFeed
import com.tools.countdown.event.TabChangedEvent
import com.tools.countdown.ui.login.activity.SmsLoginActivity
import com.tools.countdown.ui.login.activity.VipActivity
import com.tools.countdown.ui.mine.activity.AccountSettingActivity
import com.tools.countdown.ui.mine.activity.AboutUsActivity
import com.tools.countdown.ui.mine.activity.FeedBackActivity
import com.tools.countdown.ui.mine.viewmodel.MineViewModel
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountState
import unnamed.ClipboardUtils
import unnamed.DialogHelper
import unnamed.LoginChecker
import unnamed.TimeFormatUtils
import unnamed.TouchFeedback
import unnamed.UserState
import unnamed.hide
import unnamed.show

/**
 * 用户界面的Fragment
 */
class MineFragment : BaseLazyFragment<MineViewModel, FragmentUserBinding>() {
    /** 收到 AddAdStartFeed 后，在下一次 onResume 时再加载一次广告 */
    private var adFeedPending = false

    override fun getLayoutId() = R.layout.fragment_user

    override fun regEvent() = true

    override fun initDataObserver() {
    }



    override fun initView() {
        ImmersionBar.with(this)
            .statusBarDarkFont(false)
            .statusBarView(mDataBinding.vStatusBar)
            .init()
        // onIcpClick copies this same filing number to the clipboard, so the label and the copied
        // text always match.
        mDataBinding.tvFillingNumber.text = "备案号：" + UserState.config.filingNumber
        // This reads the config switch, not the user's own status (AccountState.isVip), so the VIP
        // and add-time rows show for every user whenever the config enables them.
        if (UserState.config.isVip) {
            mDataBinding.llVip.show()
            mDataBinding.llAddTime.show()
        } else {
            mDataBinding.llVip.hide()
            mDataBinding.llAddTime.hide()
        }
        initListener()
    }

    /**
     * The cast needs a BaseActivity host and throws ClassCastException under any other activity;
     * the same cast is repeated in the ad event handler and onResume.
     */
    override fun lazyLoadData() {
        (requireActivity() as BaseActivity<*, *>).adStartFeed(mDataBinding.viewAd, "UserFragment")
        updateLoginViews()
    }


    /**
     * 更新登录信息
     */
    private fun updateLoginViews() {
        // The avatar loads whether or not the user is logged in, with the default drawable shown
        // while Glide loads it.
        mDataBinding.ivHead.run {
            Glide.with(this@MineFragment)
                .load(AccountState.avatarUrl)
                .placeholder(R.drawable.ic_avatar_default)
                .into(this)
        }

        if (AccountState.isLoggedIn) {
            mDataBinding.groupLogin.show()
            // The business id is appended in parentheses, so nickname "abc" with business id 12
            // shows as "abc(12)".
            mDataBinding.tvNickname.text = AccountState.nickname + "(${AdInit.businessId})"
            // Three outcomes come from here: config off hides the expiry line; a VIP account shows
            // either "永久会员" or its expireTime; a non-VIP account shows "非会员" and the no-VIP row.
            if (UserState.config.isVip) {
                mDataBinding.tvVipExpireTime.show()
                if (AccountState.isVip) {
                    mDataBinding.llIsVip.show()
                    mDataBinding.llNoVip.hide()
                    if(AccountState.isForeverVip){
                        mDataBinding.tvVipExpireTime.text = "会员到期时间：永久会员"
                    }else{
                        mDataBinding.tvVipExpireTime.text = "会员到期时间：${AccountState.expireTime}"
                    }
                } else {
                    mDataBinding.llIsVip.hide()
                    mDataBinding.llNoVip.show()
                    mDataBinding.tvVipExpireTime.text = "会员到期时间：非会员"
                }
            } else {
                mDataBinding.tvVipExpireTime.hide()
            }

            // The remaining duration is only written when logged in; TimeFormatUtils turns the
            // value from AccountState into display text.
            mDataBinding.tvRemainingTime.text =
                "剩余监控时长：" + TimeFormatUtils.formatDuration(AccountState.getRemainingDuration())
        } else {
            mDataBinding.groupLogin.hide()
            mDataBinding.tvNickname.text = "未登录"
            mDataBinding.llIsVip.hide()
            mDataBinding.llNoVip.show()
        }

    }

    private fun initListener() {
        mDataBinding.run {
            // ivHead and tvNickname only get touch feedback here and have no click listener set;
            // tvAccountManager opens the account settings. llAddTime below only gets a ripple.
            TouchFeedback.attach(ivHead, requireContext())
            TouchFeedback.attach(tvNickname, requireContext())
            TouchFeedback.attach(tvAccountManager, requireContext())
            tvAccountManager.setOnClickListener(::onAccountManagerClick)
            tvFillingNumber.setOnClickListener(::onIcpClick)
            tvFeedback.setOnClickListener(::onFeedbackClick)
            tvAgreementUser.setOnClickListener(::onServiceClick)
            tvAgreementPrivacy.setOnClickListener(::onHelpClick)
            tvAboutUs.setOnClickListener(::onAboutUsClick)
            llService.setOnClickListener(::onAccountClick)
            llVip.setOnClickListener(::onVipClick)
            TouchFeedback.applyRipple(llAddTime, requireContext())
            llTutorial.setOnClickListener(::onTutorialClick)
            tvSharingSdk.setOnClickListener(::onPolicyClick)
            tvPersonalInfo.setOnClickListener(::onAgreementClick)
        }
    }

    // ── 事件处理 ────────────────────────────────────────

    private fun onVipClick(v: View) {
        // Logged-in users go straight to VipActivity. Otherwise the SmsLoginActivity lambda is
        // handed to LoginChecker.requireLogin, which decides if and when it runs.
        if (AccountState.isLoggedIn) {
            startActivity(Intent(requireContext(), VipActivity::class.java))
        } else {
            LoginChecker.requireLogin(requireContext()) {
                startActivity(Intent(requireContext(), SmsLoginActivity::class.java))
            }
        }
    }

    private fun onAccountManagerClick(v: View) {
        startActivity(Intent(requireContext(), AccountSettingActivity::class.java))
    }

    private fun onAccountClick(v: View) {
        DialogHelper.showContactServiceDialog(requireActivity())
    }

    private fun onAboutUsClick(v: View) {
        startActivity(Intent(requireContext(), AboutUsActivity::class.java))
    }

    private fun onFeedbackClick(v: View) {
        startActivity(Intent(requireContext(), FeedBackActivity::class.java))
    }

    /**
     * Bound to tvAgreementPrivacy; the page address goes to WebViewActivity under the "url" extra,
     * as in the other web handlers.
     */
    private fun onHelpClick(v: View) {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", UserState.config.helpUrl)
        startActivity(intent)
    }

    private fun onTutorialClick(v: View) {

        startActivity(Intent(requireContext(), TutorialActivity::class.java))
    }

    private fun onServiceClick(v: View) {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", UserState.config.serviceUrl)
        startActivity(intent)
    }

    /**
     * Bound to tvSharingSdk and opens the config's privacyUrl.
     */
    private fun onPolicyClick(v: View) {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", UserState.config.privacyUrl)
        startActivity(intent)
    }

    /**
     * Bound to tvPersonalInfo and opens the config's agreementUrl.
     */
    private fun onAgreementClick(v: View) {
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", UserState.config.agreementUrl)
        startActivity(intent)
    }

    private fun onIcpClick(v: View) {
        // The copy happens before the web page opens, so the number is on the clipboard when the
        // page appears.
        ClipboardUtils.copy(UserState.config.filingNumber)
        val intent = Intent(requireContext(), WebViewActivity::class.java)
        intent.putExtra("url", UserState.config.icpUrl)
        startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTabChangedEvent(event: TabChangedEvent) {
        // The refresh runs only for tab position 3 and a logged-in user; the views are redrawn in
        // the callback that getCenterInfo receives.
        if (event.position == 3 && AccountState.isLoggedIn) {
            mViewModel.getCenterInfo {
                updateLoginViews()
            }
        }
    }

    /** 登录成功后刷新用户信息 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        // This redraws at once from whatever AccountState holds; unlike the tab event, it fetches
        // nothing first.
        updateLoginViews()

    }



    /** 支付完成后延迟 5 秒刷新账户状态 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayFinishEvent(event: PayFinishEvent) {
        // The coroutine lives in lifecycleScope, so it is cancelled if the fragment is destroyed
        // during the 5000 ms wait. This handler refreshes AccountState but does not call
        // updateLoginViews itself.
        lifecycleScope.launch {
            delay(5000L)
            AccountState.refresh()
        }
    }

    /**
     * 立即加载信息流广告，并标记在下次 onResume 时再加载一次。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddAdStartFeedEvent(event: AddAdStartFeed) {
        // Loads the feed now and also sets adFeedPending, so the next onResume loads it once more.
        adFeedPending = true
        // The view is made visible before the load, because the remove event may have set it to
        // GONE.
        UserState.adRemoved = false
        mDataBinding.viewAd.visibility = View.VISIBLE
        (requireActivity() as BaseActivity<*, *>).adStartFeed(mDataBinding.viewAd, "UserFragment")
    }
    /**
     * 移除信息流广告并隐藏广告位。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoveAdStartFeedEvent(event: RemoveAdStartFeed) {
        // Clearing the flag stops a following onResume from loading the ad again after it was
        // removed.
        adFeedPending = false
        UserState.adRemoved = true
        mDataBinding.viewAd.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the config check, so it is used up even when ads are off.
        // Only one load follows each AddAdStartFeed event.
        if (adFeedPending) {
            adFeedPending = false
            // Only this deferred reload checks adEnabled; the immediate load in
            // onAddAdStartFeedEvent does not.
            if (UserState.config.adEnabled) {
                mDataBinding.viewAd.visibility = View.VISIBLE
                (requireActivity() as BaseActivity<*, *>).adStartFeed(mDataBinding.viewAd, "UserFragment")
            }
        }
    }
}
