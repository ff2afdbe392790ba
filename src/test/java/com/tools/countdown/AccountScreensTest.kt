/*
 * Robolectric tests that drive the personal-center, account, login, feedback, purchase and
 * web-view screens against the server held by ServerRule. ApiHelper's service is used both to
 * change server state and to check it. Screens are started with setup and clicks are real
 * performClick calls. Asynchronous results are awaited with waitUntil instead of fixed sleeps,
 * apart from one idle of the main looper. The helpers read what a click produced: the next started
 * activity, the clipboard, or the newest dialog.
 */
package com.tools.countdown

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.monitorfy.assistant.R
import com.tools.countdown.event.LoginEvent
import com.tools.countdown.event.PayFinishEvent
import com.tools.countdown.ui.login.activity.DurationPackageActivity
import com.tools.countdown.ui.login.activity.SmsLoginActivity
import com.tools.countdown.ui.login.activity.VipActivity
import com.tools.countdown.ui.main.activity.MainActivity
import com.tools.countdown.ui.mine.activity.AboutUsActivity
import com.tools.countdown.ui.mine.activity.AccountSettingActivity
import com.tools.countdown.ui.mine.activity.FeedBackActivity
import com.tools.countdown.ui.mine.fragment.MineFragment
import com.tools.countdown.ui.monitor.activity.TutorialActivity
import com.jallenia.base.view.activity.WebViewActivity
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.PayStandIn
import unnamed.AccountState
import unnamed.ApiHelper
import unnamed.SpUtils
import java.time.Duration

/** The personal center and the account screens against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule
    val server = ServerRule()

    private val api get() = ApiHelper.getApiService()

    private fun opened(from: Activity, view: View): Intent {
        view.performClick()
        // Robolectric hands out each started intent once, so every call sees only what this click
        // opened, or null if it opened nothing.
        return shadowOf(from).nextStartedActivity
    }

    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()

    private fun confirm() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.llPositive).performClick()

    private fun mine(): Pair<MainActivity, MineFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Index 3 is the personal-center tab, whose MineFragment is looked up below.
        main.mDataBinding.tabHostLayout.getChildAt(3).performClick()
        waitUntil { true }
        return main to main.supportFragmentManager.fragments.first { it is MineFragment } as MineFragment
    }

    @Test
    fun mineShowsTheAccountOpensItsLinksAndRefreshes() {
        val (main, mine) = mine()
        val b = mine.mDataBinding
        // While logged out, the header shows no account and the VIP entry leads to the SMS login
        // screen.
        assertEquals("未登录", b.tvNickname.text)
        assertEquals(View.VISIBLE, b.llNoVip.visibility)
        assertEquals(SmsLoginActivity::class.java.name, opened(main, b.llVip).component!!.className)

        server.login()
        EventBus.getDefault().post(LoginEvent())
        // Only the event pushes the new account into the fragment already on screen. 30分钟 matches
        // a starting duration of 1800 seconds, as the purchase test confirms on the server.
        assertEquals("用户0001(10001)", b.tvNickname.text)
        assertEquals("会员到期时间：非会员", b.tvVipExpireTime.text)
        assertEquals("剩余监控时长：30分钟", b.tvRemainingTime.text)
        assertEquals("备案号：ICP备00000000号", b.tvFillingNumber.text)
        mapOf(
            b.llVip to VipActivity::class, b.tvFeedback to FeedBackActivity::class, b.tvAboutUs to AboutUsActivity::class,
            b.llTutorial to TutorialActivity::class, b.tvAccountManager to AccountSettingActivity::class,
        ).forEach { (view, screen) -> assertEquals(screen.java.name, opened(main, view).component!!.className) }
        // Links open the web screen through a url extra.
        assertEquals("http://localhost:18765/page/service.html", opened(main, b.tvAgreementUser).getStringExtra("url"))
        assertEquals("https://beian.miit.gov.cn/", opened(main, b.tvFillingNumber).getStringExtra("url"))
        // Clicking the filing number also copies it.
        assertEquals("ICP备00000000号", clip())
        b.llService.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_commit).performClick()
        assertEquals("复制成功" to "1234567890", ShadowToast.getTextOfLatestToast() to clip())

        // One video adds 1800 seconds on the server: 1800 + 1800 = 3600, shown as 1小时0分钟 once the
        // tab is left and entered again.
        runBlocking { api.seeVideoDuration(hashMapOf()) }
        main.mDataBinding.tabHostLayout.getChildAt(0).performClick()
        main.mDataBinding.tabHostLayout.getChildAt(3).performClick()
        waitUntil { b.tvRemainingTime.text == "剩余监控时长：1小时0分钟" }
        runBlocking { api.seeVideoDuration(hashMapOf()) }
        // After a second video, the pay-finish event and five seconds of main-looper time must
        // leave 5400 seconds in AccountState.
        EventBus.getDefault().post(PayFinishEvent())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { AccountState.getRemainingDuration() == 5400 }
    }

    @Test
    fun aboutShowsVersionChannelAndFilingNumber() {
        val b = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get().mDataBinding
        assertEquals(listOf("V1.0.0", "official", "备案号：ICP备00000000号"), listOf(b.versionText, b.channel, b.icp).map { it.text })
    }

    @Test
    fun accountSettingLogsOutAndDeletesTheAccountOnTheServer() {
        server.login()
        val mine = mine().second.mDataBinding
        val logout = Robolectric.buildActivity(AccountSettingActivity::class.java).setup().get()
        // The setting screen shows the bare nickname, without the id.
        assertEquals("用户0001", logout.mDataBinding.nickname.text)
        logout.mDataBinding.logoutBtn.performClick()
        confirm()
        assertTrue(logout.isFinishing && !AccountState.isLoggedIn)
        // The personal center created earlier follows the logout: it shows no nickname and hides
        // the login group.
        assertEquals("未登录" to View.GONE, mine.tvNickname.text to mine.groupLogin.visibility)

        val token = server.login().token
        val delete = Robolectric.buildActivity(AccountSettingActivity::class.java).setup().get()
        delete.mDataBinding.deleteBtn.performClick()
        confirm()
        // Deletion waits for a server reply before the screen finishes.
        waitUntil { delete.isFinishing }
        assertFalse(AccountState.isLoggedIn)
        // Putting the old token back shows that the server now rejects it with 401, so the account
        // is gone there and not only on the device.
        SpUtils.put("token", token)
        assertEquals(401, runBlocking { api.getCustomerInfo(hashMapOf()) }.code)
    }

    @Test
    fun smsLoginUsesTheServersCodeAndMineShowsTheNickname() {
        val (_, mine) = mine()
        val login = Robolectric.buildActivity(SmsLoginActivity::class.java).setup().get()
        val b = login.mDataBinding
        b.tvSendCode.performClick()
        // Sending a code with an empty phone number is refused on the device with a toast.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        b.etPhone.setText("13800000002")
        b.tvSendCode.performClick()
        // The code is read back from the server. A wrong code gets the server's error toast before
        // the right one logs in.
        waitUntil { server.server.issuedCode("13800000002") != null }
        b.etCode.setText("x")
        b.tvLogin.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        b.etCode.setText(server.server.issuedCode("13800000002"))
        b.tvLogin.performClick()
        waitUntil { login.isFinishing }
        // The second account to log in shows as user number 0002.
        assertEquals("用户0002(10001)", mine.mDataBinding.tvNickname.text)
    }

    @Test
    fun feedbackNeedsContentAndSendsTheChosenType() {
        server.login()
        val activity = Robolectric.buildActivity(FeedBackActivity::class.java).setup().get()
        val b = activity.mDataBinding
        b.tvSubmit.performClick()
        // Empty content is refused before anything is sent.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        b.tvType.performClick()
        // The second choice in the type dialog is sent as type 1.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.secondText).performClick()
        b.etContent.setText("画面卡顿")
        b.tvSubmit.performClick()
        waitUntil { activity.isFinishing }
        // The server holds exactly one feedback, with this content and type.
        assertEquals(listOf("画面卡顿" to "1"), server.server.feedbacks.map { it["content"] to it["type"] })
    }

    @Test
    fun purchaseScreensListCombosAndStayUnpaid() {
        // Payments are kept from completing, so each screen must end unpaid.
        PayStandIn.paidForTest = false
        server.login()
        listOf(VipActivity::class.java to "月度会员  ¥18.00", DurationPackageActivity::class.java to "10小时  ¥6.00").forEach { (screen, first) ->
            val b = Robolectric.buildActivity(screen).setup().get().mDataBinding
            waitUntil { b.llCombos.childCount > 0 }
            assertEquals(first, (b.llCombos.getChildAt(0) as TextView).text)
            (if (screen == VipActivity::class.java) b.tvPayWechat else b.tvPayAli).performClick()
            waitUntil { b.tvStatus.text == "支付未完成" }
        }
        val info = runBlocking { api.getCustomerInfo(hashMapOf()) }.data!!
        // Server and device state stay unchanged: not VIP, and still 1800 seconds.
        assertEquals(0 to 1800, info.is_vip to info.duration)
        assertFalse(AccountState.isVip)
    }

    @Test
    fun webViewLoadsTheUrlExtra() {
        val url = "http://localhost:18765/page/help.html"
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, Intent().putExtra("url", url)).setup().get()
        val web = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The activity's first content child is its WebView, which must have loaded the url extra.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
    }
}
