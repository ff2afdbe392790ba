// Stand-in of the app's backend server (in-memory, localhost only), for running and testing the app here.
package standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.jallenia.base.base.CenterInfoBean
import com.jallenia.base.data.net.BaseResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.CameraDurationBean
import com.tools.countdown.bean.CameraListBean
import com.tools.countdown.bean.CameraRoomBean
import com.tools.countdown.bean.DeviceBean
import com.tools.countdown.bean.DeviceListBean
import com.tools.countdown.bean.LoginInfoModel
import com.tools.countdown.bean.SceneBean
import com.tools.countdown.bean.SceneListBean
import com.tools.countdown.bean.UserSigBean
import com.tools.countdown.bean.VipComboModel
import com.tools.countdown.bean.VipPayWechatBean
import com.tools.countdown.bean.VipPayZfbBean
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

const val SDK_APP_ID = 1400000001
private const val SIG_SECRET = "standin-user-sig-secret"
private const val NEW_ACCOUNT_SECONDS = 1800
private const val VIDEO_REWARD_SECONDS = 1800
/** Alarms free to every account; the alarm tab offers the second and later ones for unlocking. */
private const val FREE_ALARMS = 1
private val ALARMS = listOf("警笛", "警铃", "狗叫", "口哨", "汽车警报", "消防车", "救护车", "门铃", "尖叫", "枪声", "雷声")

/** The product list: type 1 durations are membership days (0 = forever), type 2 are seconds. */
private val COMBOS = listOf(
    VipComboModel(1, "月度会员", "18.00", 30, 1),
    VipComboModel(2, "年度会员", "98.00", 365, 1),
    VipComboModel(3, "永久会员", "198.00", 0, 1),
    VipComboModel(4, "10小时", "6.00", 10 * 3600, 2),
    VipComboModel(5, "50小时", "25.00", 50 * 3600, 2),
)

class AppServer(val port: Int = 18765) {
    private class Scene(val id: Int, val name: String, val isDefault: Boolean)
    private class Camera(val id: Int, var name: String, val roomId: Int, val sceneId: Int)
    private class Order(
        val orderNo: String, val accountId: Int, val combo: VipComboModel, val channel: String, val paid: Boolean = false
    )

    private class Account(val id: Int, val tourist: Boolean) {
        val userId = "u$id"
        val roomId = 100000 + id
        /** Identities: "device:…", "phone:…", "ali:…", "wechat:…". */
        val keys = mutableSetOf<String>()
        var nickname = ""
        var avatar = ""
        var foreverVip = false
        var vipUntil = 0L
        var duration = NEW_ACCOUNT_SECONDS
        val scenes = mutableListOf<Scene>()
        val cameras = mutableListOf<Camera>()
        val unlockedAlarms = mutableSetOf<Int>()
        var cameraSeq = 0
        val isVip get() = foreverVip || vipUntil > System.currentTimeMillis()
        val vipExpireTime get() =
            if (vipUntil > 0 && !foreverVip) SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(vipUntil)) else ""
    }

    private class ApiError(val code: Int, override val message: String) : Exception(message)

    private class Req(val body: Map<String, Any?>, val token: String?) {
        fun str(key: String): String? = when (val v = body[key]) {
            null -> null
            is Double -> if (v % 1 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString().trim()
        }

        fun int(key: String): Int? = when (val v = body[key]) {
            is Number -> v.toInt()
            is String -> v.trim().toDoubleOrNull()?.toInt()
            else -> null
        }
    }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private val accounts = linkedMapOf<Int, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val codes = mutableMapOf<String, String>()
    private val orders = mutableListOf<Order>()
    private val feedbackList = mutableListOf<Map<String, Any?>>()
    private var accountSeq = 0
    private var sceneSeq = 0
    private var cameraSeq = 0
    private var orderSeq = 0
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Feedback received so far, oldest first (a snapshot). */
    val feedbacks: List<Map<String, Any?>> get() = synchronized(lock) { feedbackList.toList() }

    /** The SMS code currently waiting to be used for [phone], if any. */
    fun issuedCode(phone: String): String? = synchronized(lock) { codes[phone] }

    fun start(): AppServer = apply {
        check(server == null) { "already started" }
        val pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            executor = pool
            createContext("/") { handle(it) }
            start()
        }
        executor = pool
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun Req.accountOrNull(): Account? {
        token?.let { tokens[it] }?.let { return it }
        val device = str("deviceId")?.takeIf { it.isNotEmpty() } ?: return null
        val owners = accounts.values.filter { "device:$device" in it.keys }
        return owners.find { it.tourist } ?: owners.firstOrNull()
    }

    private fun Req.account() = accountOrNull() ?: throw ApiError(401, "请先登录")

    private fun findByKey(key: String) = accounts.values.find { key in it.keys }

    private fun newAccount(tourist: Boolean, key: String, nickname: (Int) -> String): Account {
        val a = Account(++accountSeq, tourist)
        a.nickname = nickname(a.id)
        a.keys += key
        a.scenes += Scene(++sceneSeq, "默认场景", true)
        accounts[a.id] = a
        return a
    }

    private fun loginInfo(a: Account, token: String, isNew: Boolean) = LoginInfoModel(
        token, a.id, a.userId, a.nickname, a.avatar, if (a.isVip) 1 else 0, if (a.foreverVip) 1 else 0,
        a.vipExpireTime, a.duration, if (isNew) 1 else 0
    )

    private fun login(a: Account, isNew: Boolean, deviceId: String?): LoginInfoModel {
        if (!deviceId.isNullOrEmpty()) a.keys += "device:$deviceId"
        val token = UUID.randomUUID().toString()
        tokens[token] = a
        return loginInfo(a, token, isNew)
    }

    /** Finds the account holding [key] or creates a non-tourist one for it, then logs it in. */
    private fun Req.loginByKey(key: String, nickname: (Int) -> String): LoginInfoModel {
        val found = findByKey(key)
        return login(found ?: newAccount(false, key, nickname), found == null, str("deviceId"))
    }

    private fun sceneOf(a: Account, sceneId: Int?) =
        (if (sceneId == null) a.scenes.first { it.isDefault } else a.scenes.find { it.id == sceneId })
            ?: throw ApiError(404, "场景不存在")

    private fun cameraOf(a: Account, id: Int?) = a.cameras.find { it.id == id } ?: throw ApiError(404, "摄像头不存在")

    private fun Camera.bean() = CameraBean(id, name, roomId)

    private fun userSig(userId: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(SIG_SECRET.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(userId.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun newOrder(a: Account, comboId: Int?, channel: String): Order {
        val combo = COMBOS.find { it.id == comboId } ?: throw ApiError(404, "套餐不存在")
        val no = "SO" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "%06d".format(++orderSeq)
        return Order(no, a.id, combo, channel).also { orders += it }
    }

    private val routes: Map<String, Req.() -> Any?> = mapOf(
        "login/doRegisterTourist" to {
            val device = str("deviceId")?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "缺少设备号")
            val found = accounts.values.find { it.tourist && "device:$device" in it.keys }
            login(found ?: newAccount(true, "device:$device") { "游客$it" }, found == null, device)
        },
        "login/sendMobileCode" to {
            val phone = str("phone").orEmpty()
            if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "手机号格式错误")
            val code = "%06d".format(random.nextInt(1_000_000))
            codes[phone] = code
            println("[AppServer] SMS to $phone: 验证码 $code")
            null
        },
        "login/doMobileLogin" to {
            val phone = str("phone").orEmpty()
            if (!phone.matches(Regex("1\\d{10}"))) throw ApiError(400, "手机号格式错误")
            val code = str("code")
            if (code.isNullOrEmpty() || codes[phone] != code) throw ApiError(400, "验证码错误")
            codes.remove(phone)
            loginByKey("phone:$phone") { "用户" + phone.takeLast(4) }
        },
        "login/doAliMobileLogin" to {
            val accessToken = str("accessToken")?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "一键登录失败")
            loginByKey("ali:$accessToken") { "用户" + accessToken.takeLast(4) }
        },
        "login/doWechatLogin" to {
            // Unlike real WeChat login, where an authorization code is single-use and is exchanged
            // with WeChat for the user's openid, the code itself becomes the identity key here, so
            // a later login by the same user with a new code finds no owner and makes a fresh
            // account.
            val code = str("code")?.takeIf { it.isNotEmpty() } ?: throw ApiError(400, "微信授权失败")
            val t = token
            val current = t?.let { tokens[it] }
            if (t == null || current == null) {
                loginByKey("wechat:$code") { "微信用户$it" }
            } else {
                val owner = findByKey("wechat:$code")
                if (owner != null && owner !== current) throw ApiError(400, "该微信已绑定其他账号")
                current.keys += "wechat:$code"
                loginInfo(current, t, false)
            }
        },
        "camera/getCameraScene" to {
            val a = account()
            SceneListBean(a.scenes.map { s ->
                SceneBean(s.id, s.name, a.cameras.count { it.sceneId == s.id }, if (s.isDefault) 1 else 0)
            })
        },
        "camera/getCameraList" to {
            val a = account()
            val scene = sceneOf(a, int("sceneId"))
            CameraListBean(a.cameras.filter { it.sceneId == scene.id }.map { it.bean() })
        },
        "camera/addCamera" to {
            val a = account()
            // The capture side's QR codes hold its user id and account id, or its device id and user id.
            val ids = listOfNotNull(str("cameraDeviceId"), str("cameraUserId"))
            val capture = accounts.values.find { it.userId in ids || ids.any { id -> "device:$id" in it.keys } }
                ?: int("cameraUserId")?.let { accounts[it] }
                ?: throw ApiError(404, "摄像头不存在")
            if (capture === a) throw ApiError(400, "不能添加本机作为摄像头")
            val scene = sceneOf(a, int("sceneId"))
            Camera(++cameraSeq, "摄像头${++a.cameraSeq}", capture.roomId, scene.id).also { a.cameras += it }.bean()
        },
        "camera/renameCamera" to {
            val a = account()
            val name = str("name")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "请输入摄像头名称")
            cameraOf(a, int("id")).name = name
            null
        },
        "camera/delCamera" to {
            val a = account()
            a.cameras.remove(cameraOf(a, int("id")))
            null
        },
        "camera/getTlsUserSig" to {
            val a = account()
            UserSigBean(SDK_APP_ID, userSig(str("userId")?.takeIf { it.isNotEmpty() } ?: a.userId))
        },
        "camera/getCameraRoom" to { CameraRoomBean(account().roomId) },
        "camera/getCameraDuration" to { CameraDurationBean(account().duration) },
        "camera/reportCameraDuration" to {
            val a = account()
            val used = int("duration") ?: 60
            if (used < 0) throw ApiError(400, "时长错误")
            if (!a.isVip) a.duration = maxOf(0, a.duration - used)
            CameraDurationBean(a.duration)
        },
        "center/seeVideoDuration" to {
            account().duration += VIDEO_REWARD_SECONDS
            null
        },
        "center/getCustomerInfo" to {
            val a = account()
            CenterInfoBean(
                a.userId, a.nickname, a.avatar, if (a.isVip) 1 else 0, if (a.foreverVip) 1 else 0,
                a.vipExpireTime, a.duration
            )
        },
        "center/unregister" to {
            val a = account()
            accounts.remove(a.id)
            tokens.values.removeIf { it === a }
            null
        },
        "center/feedback" to {
            val a = account()
            val content = str("content")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "请输入反馈内容")
            feedbackList += mapOf("user_id" to a.userId, "content" to content, "type" to str("type"), "time" to Date())
            null
        },
        "vipConfig/index" to {
            val type = int("type")
            COMBOS.filter { type == null || it.type == type }
        },
        "vip/buyVipWechat" to {
            val order = newOrder(account(), int("comboId"), "wechat")
            VipPayWechatBean(order.orderNo, "wx" + UUID.randomUUID().toString().replace("-", ""))
        },
        "vip/buyVipAli" to {
            val order = newOrder(account(), int("comboId"), "alipay")
            // A real Alipay app-pay order string also carries app_id, method, biz_content,
            // timestamp and an RSA sign, and the Alipay SDK refuses one without them; this one is
            // plain unsigned pairs.
            val info = "out_trade_no=${order.orderNo}&subject=${order.combo.name}&combo_id=${order.combo.id}" +
                "&total_amount=${order.combo.price}"
            VipPayZfbBean(order.orderNo, info)
        },
        "camera/getCameraAlarmList" to {
            val a = accountOrNull()
            DeviceListBean(ALARMS.indices.map { alarm(it + 1, a) })
        },
        "camera/unlockCameraAlarm" to {
            val a = account()
            val id = int("id")?.takeIf { it in 1..ALARMS.size } ?: throw ApiError(404, "警报不存在")
            a.unlockedAlarms += id
            alarm(id, a)
        },
    )

    private fun alarm(alarmId: Int, a: Account?) = DeviceBean().apply {
        id = alarmId
        name = ALARMS[alarmId - 1]
        url = "http://localhost:$port/alarm/$alarmId.wav"
        is_unlock = if (alarmId <= FREE_ALARMS || a?.unlockedAlarms?.contains(alarmId) == true) 1 else 0
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            val alarm = Regex("alarm/(\\d+)\\.wav").matchEntire(path)?.groupValues?.get(1)?.toIntOrNull()
            if (ex.requestMethod == "GET" && alarm != null && alarm in 1..ALARMS.size) {
                return send(ex, 200, "audio/wav", tone(alarm))
            }
            // The web pages the app links to (help, service, privacy, agreement).
            val page = Regex("page/(\\w+)\\.html").matchEntire(path)?.groupValues?.get(1)
            if (ex.requestMethod == "GET" && page != null) {
                return send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>$page</h1></body></html>".toByteArray())
            }
            val route = routes[path] ?: return send(ex, 404, "text/plain", "not found".toByteArray())
            if (ex.requestMethod != "POST") return send(ex, 405, "text/plain", "POST only".toByteArray())
            val reply = try {
                val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                @Suppress("UNCHECKED_CAST")
                val body = (if (text.isBlank()) null else gson.fromJson(text, Map::class.java)) as Map<String, Any?>?
                val data = synchronized(lock) { Req(body.orEmpty(), ex.requestHeaders.getFirst("token")).route() }
                BaseResponse(BaseResponse.SUCCESS, "成功", data)
            } catch (e: ApiError) {
                BaseResponse<Any>(e.code, e.message)
            } catch (e: JsonParseException) {
                BaseResponse<Any>(400, "请求格式错误")
            } catch (e: Exception) {
                e.printStackTrace()
                BaseResponse<Any>(500, "服务器内部错误")
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** One second of 8 kHz mono 16-bit PCM sine, pitched by the alarm id. */
    private fun tone(id: Int): ByteArray {
        val rate = 8000
        val buf = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(rate * 2)
        val freq = 300.0 + 100 * id
        for (i in 0 until rate) buf.putShort((sin(2 * PI * freq * i / rate) * 12000).toInt().toShort())
        return buf.array()
    }
}

fun main() {
    val server = AppServer().start()
    println("AppServer stand-in listening on http://localhost:${server.port}/")
}
