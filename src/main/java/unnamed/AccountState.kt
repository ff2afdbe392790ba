/*
 * Holds the signed-in account on the device as SharedPreferences entries through SpUtils, so every
 * getter reads storage again and reflects the latest write. saveLoginInfo stores the token and
 * ids, then the profile, posts LoginInfoChangeEvent and starts refresh. refresh fetches the
 * profile, the video-room id and the room signature again in the background. logout deletes
 * exactly the accountKeys entries and posts the change and login events. Entries outside that
 * list, such as the device id, the reward day, the agreement flag and the notes, survive a logout.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jallenia.base.base.CenterInfoBean
import com.tools.countdown.bean.LoginInfoModel
import com.tools.countdown.event.LoginEvent
import com.tools.countdown.event.LoginInfoChangeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.util.Date
import java.util.UUID

/** The device's account, kept in SpUtils: login info, center info, video-room credentials, notes. */
object AccountState {
    /**
     * A main-thread scope with a SupervisorJob, so one failed refresh coroutine does not cancel
     * later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * These are the entries that logout removes; an account-bound entry left out of this list
     * outlives a logout.
     */
    private val accountKeys = arrayOf(
        "token", "account_id", "user_id", "nickname", "avatar", "is_vip", "is_forever_vip",
        "vip_expire_time", "duration", "room_id", "sdk_app_id", "user_sig"
    )

    /** Made once per installation and kept. */
    val deviceId: String
        get() = (SpUtils.get("device_id", "") as String).ifEmpty {
            // Generated and stored on the first read, so later reads return the stored value.
            UUID.randomUUID().toString().also { SpUtils.put("device_id", it) }
        }

    val token: String get() = SpUtils.get("token", "") as String
    /**
     * Logged in just means a non-empty token; no expiry is checked.
     */
    val isLoggedIn: Boolean get() = token.isNotEmpty()
    val nickname: String get() = SpUtils.get("nickname", "") as String
    val avatarUrl: String get() = SpUtils.get("avatar", "") as String
    val isVip: Boolean get() = SpUtils.get("is_vip", false) as Boolean
    val isForeverVip: Boolean get() = SpUtils.get("is_forever_vip", false) as Boolean
    val expireTime: String get() = SpUtils.get("vip_expire_time", "") as String

    /** The guide's benefit holds for the day it was claimed. */
    var hasReceivedReward: Boolean
        get() = SpUtils.get("reward_received_day", "") == DateUtils.formatDate(Date())
        set(value) = SpUtils.put("reward_received_day", if (value) DateUtils.formatDate(Date()) else "")

    /** Remaining monitoring time in seconds. */
    fun getRemainingDuration(): Int = SpUtils.get("duration", 0) as Int

    /**
     * user_id is a string entry, kept apart from account_id, which scanUserId reads as an Int.
     */
    fun userId(): String = SpUtils.get("user_id", "") as String

    /** The account id, shown in the capture side's QR code. */
    fun scanUserId(): Int = SpUtils.get("account_id", 0) as Int

    fun roomId(): Int = SpUtils.get("room_id", 0) as Int

    /**
     * Stored as the string form of the number that refresh received; until then the default is
     * "0".
     */
    fun sdkAppId(): String = SpUtils.get("sdk_app_id", "0") as String

    fun userSig(): String = SpUtils.get("user_sig", "") as String

    /** A user who has not yet accepted the agreement. */
    fun isNewUser(): Boolean = !(SpUtils.get("is_accept_agreement", false) as Boolean)

    fun hasCameraAccess(): Boolean = isLoggedIn

    fun defaultNames(): List<String> = DefaultNameProvider.names()

    fun saveLoginInfo(info: LoginInfoModel) {
        SpUtils.put("token", info.token)
        SpUtils.put("account_id", info.id)
        SpUtils.put("user_id", info.user_id)
        // Shares saveProfile with saveCenterInfo, so in both paths a VIP value of 1 is stored as
        // true and any other value as false.
        saveProfile(info.nickname, info.avatar, info.is_vip, info.is_forever_vip, info.vip_expire_time, info.duration)
        // Posted before refresh finishes, so listeners see the new token and profile but not yet
        // the room credentials.
        EventBus.getDefault().post(LoginInfoChangeEvent())
        refresh()
    }

    fun saveCenterInfo(info: CenterInfoBean) =
        saveProfile(info.nickname, info.avatar, info.is_vip, info.is_forever_vip, info.vip_expire_time, info.duration)

    private fun saveProfile(nickname: String, avatar: String, vip: Int, foreverVip: Int, expire: String, duration: Int) {
        SpUtils.put("nickname", nickname)
        SpUtils.put("avatar", avatar)
        SpUtils.put("is_vip", vip == 1)
        SpUtils.put("is_forever_vip", foreverVip == 1)
        SpUtils.put("vip_expire_time", expire)
        SpUtils.put("duration", duration)
    }

    /** Fetches the center info and the video-room credentials of a logged-in account. */
    fun refresh() {
        if (!isLoggedIn) return
        // The three calls run one after another, and safeCall swallows each failure without a
        // toast. A failed profile fetch therefore still lets the room and signature fetches run.
        scope.launch {
            val api = ApiHelper.getApiService()
            ApiHelper.onSuccess(ApiHelper.safeCall { api.getCustomerInfo(hashMapOf()) }) { saveCenterInfo(it) }
            ApiHelper.onSuccess(ApiHelper.safeCall { api.getCameraRoom(hashMapOf()) }) {
                SpUtils.put("room_id", it.room_id)
            }
            // Reads userId at call time, so it sends the user_id that saveLoginInfo stored.
            ApiHelper.onSuccess(ApiHelper.safeCall { api.getTlsUserSig(hashMapOf("userId" to userId())) }) {
                SpUtils.put("sdk_app_id", it.sdk_app_id.toString())
                SpUtils.put("user_sig", it.user_sig)
            }
        }
    }

    fun logout() {
        SpUtils.remove(*accountKeys)
        EventBus.getDefault().post(LoginInfoChangeEvent())
        EventBus.getDefault().post(LoginEvent())
    }

    fun saveRemarks(items: ArrayList<String>) = SpUtils.put("float_remarks", Gson().toJson(items))

    fun getRemarks(): List<String> {
        val json = SpUtils.get("float_remarks", "") as String
        // When nothing has been saved, the four default notes are returned. A saved empty list
        // stays empty, because its JSON is "[]" and not an empty string.
        if (json.isEmpty()) return CollectionUtils.defaultList()
        // The TypeToken keeps the List<String> element type that erasure would otherwise lose.
        return Gson().fromJson(json, object : TypeToken<List<String>>() {}.type)
    }

    /**
     * Read by FloatWindowHelper.refresh, which removes the window when this is false.
     */
    fun saveEnabled(enabled: Boolean) = SpUtils.put("float_enabled", enabled)

    fun isEnabled(): Boolean = SpUtils.get("float_enabled", false) as Boolean
}
