/*
 * Drives the login view models against the rule's local server and checks what they store in
 * AccountState. The calls finish asynchronously, so each test polls AccountState or the latest
 * toast with waitUntil before it asserts. The failure test stops the server partway through, so
 * every call after that point gets no answer.
 */
package com.tools.countdown

import com.tools.countdown.ui.main.viewmodel.SplashViewModel
import com.tools.countdown.ui.monitor.viewmodel.MonitorViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import unnamed.AccountState
import unnamed.ApiHelper

/** The network ground: view-model logins against the server stand-in, the token, failures. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule
    val server = ServerRule()

    /**
     * Makes one secured call with an empty request map and returns only the response code; before
     * any login the expected code is 401.
     */
    private fun roomCode() = runBlocking { ApiHelper.safeCall { ApiHelper.getApiService().getCameraRoom(hashMapOf()) } }.code

    @Test
    fun touristLoginSavesTheServersUserAndSecuredCallsCarryItsToken() {
        assertEquals(401, roomCode())
        var done = false
        SplashViewModel().touristLogin { done = true }
        // Both the callback and a nonzero room id must hold before the stored user id is compared
        // with the server's user for this device.
        waitUntil { done && AccountState.roomId() != 0 }
        assertEquals(server.otherPhone(AccountState.deviceId).user_id, AccountState.userId())
    }

    @Test
    fun bindWechatAndOneClickLoginSaveTheAccount() {
        val model = MonitorViewModel()
        model.doBindWechat("wx-code")
        waitUntil { AccountState.nickname.startsWith("微信用户") }
        val wechatUser = AccountState.userId()
        model.doOneClickLogin("token-1234")
        waitUntil { AccountState.nickname == "用户1234" }
        // A one-click login replaces the WeChat account, so the user id must change.
        assertNotEquals(wechatUser, AccountState.userId())
    }

    @Test
    fun failedCallShowsItsMessageAndChangesNothing() {
        // An empty authorisation code is refused with a toast; this happens while the server is
        // still running.
        MonitorViewModel().doBindWechat("")
        waitUntil { ShadowToast.getTextOfLatestToast() == "微信授权失败" }
        server.server.stop()
        SplashViewModel().touristLogin {}
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("网络异常") }
        // After the network failure no account may be marked as logged in.
        assertFalse(AccountState.isLoggedIn)
    }
}
