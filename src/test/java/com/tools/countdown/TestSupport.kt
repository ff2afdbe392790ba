/*
 * Shared helpers for the Robolectric tests. waitUntil pumps the main looper under a real-time
 * deadline. ServerRule runs an AppServer for each test, and login and otherPhone call the app's
 * own API service against it with runBlocking. login needs the rule's server to be started, since
 * it reads the issued code back from it.
 */
package com.tools.countdown

import android.os.Looper
import com.tools.countdown.bean.LoginInfoModel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.AppServer
import unnamed.AccountState
import unnamed.ApiHelper

/** Runs the main looper until [condition] holds, so that server round trips can finish. */
fun waitUntil(condition: () -> Boolean) {
    // The deadline uses wall-clock time, 15 s from now, because idling the looper does not move
    // the looper's clock.
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // The condition is checked after each idle, so a condition of true means exactly one pass.
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

/** The server stand-in, started for each test. */
class ServerRule : ExternalResource() {
    val server = AppServer()

    override fun before() {
        server.start()
    }

    override fun after() {
        server.stop()
    }
}

/** Logs the app in with the code the server sends to [phone], as SMS login does. */
fun ServerRule.login(phone: String = "13800000001"): LoginInfoModel {
    val api = ApiHelper.getApiService()
    runBlocking { api.sendMobileCode(hashMapOf("phone" to phone)) }
    // The !! throws if the server issued no code for this phone.
    val code = server.issuedCode(phone)!!
    val info = runBlocking { api.phoneLogin(hashMapOf("phone" to phone, "code" to code, "deviceId" to AccountState.deviceId)) }.data!!
    AccountState.saveLoginInfo(info)
    // Returns only once AccountState holds a room id other than 0 and a non-empty user sig.
    waitUntil { AccountState.roomId() != 0 && AccountState.userSig().isNotEmpty() }
    return info
}

/** Another phone's tourist account, e.g. a capture phone to add as a camera. */
fun ServerRule.otherPhone(deviceId: String): LoginInfoModel = runBlocking {
    ApiHelper.getApiService().doRegisterTourist(hashMapOf("deviceId" to deviceId, "model" to "test", "realChannel" to "test"))
}.data!!
