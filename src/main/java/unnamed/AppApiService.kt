/*
 * Declares the app's server calls as a Retrofit interface. Each method is a suspend function that
 * POSTs its map as the request body to a path relative to the Retrofit instance's base URL, and
 * returns the decoded reply wrapped in BaseResponse. Every method carries @Secured. Callers must
 * run them inside a coroutine, and Retrofit throws instead of returning on a non-2xx status or a
 * network failure. The calls share no state, and the server decides which keys each map must hold.
 */
package unnamed

import com.jallenia.base.base.CenterInfoBean
import com.jallenia.base.data.net.BaseResponse
import com.tools.countdown.bean.CameraBean
import com.tools.countdown.bean.CameraDurationBean
import com.tools.countdown.bean.CameraListBean
import com.tools.countdown.bean.CameraRoomBean
import com.tools.countdown.bean.DeviceListBean
import com.tools.countdown.bean.LoginInfoModel
import com.tools.countdown.bean.SceneListBean
import com.tools.countdown.bean.UserSigBean
import com.tools.countdown.bean.VipComboModel
import com.tools.countdown.bean.VipPayWechatBean
import com.tools.countdown.bean.VipPayZfbBean
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * AppApiService对应的URL
 */
interface AppApiService {


    @Secured
    @POST("camera/addCamera")
    suspend fun addCamera(@Body map: HashMap<String,Any>): BaseResponse<CameraBean>


    @Secured
    @POST("camera/delCamera")
    suspend fun delCamera(@Body map: HashMap<String,Any>): BaseResponse<Any?>

    @Secured
    @POST("camera/renameCamera")
    suspend fun renameCamera(@Body map: HashMap<String,Any>): BaseResponse<Any?>


    /**
     * The nullable type argument lets the data decode as null when the reply carries no camera
     * list, so callers must check it before use.
     */
    @Secured
    @POST("camera/getCameraList")
    suspend fun getCameraList(@Body map: HashMap<String,Any>): BaseResponse<CameraListBean?>

    @Secured
    @POST("camera/getCameraScene")
    suspend fun getCameraScene(@Body map: HashMap<String,Any>): BaseResponse<SceneListBean?>


    @Secured
    @POST("camera/getTlsUserSig")
    suspend fun getTlsUserSig(@Body map: HashMap<String, Any>): BaseResponse<UserSigBean>


    @Secured
    @POST("camera/getCameraDuration")
    suspend fun getCameraDuration(@Body map: HashMap<String, Any>): BaseResponse<CameraDurationBean>

    @Secured
    @POST("camera/reportCameraDuration")
    suspend fun reportCameraDuration(@Body map: HashMap<String, Any>): BaseResponse<Any>


    @Secured
    @POST("vip/buyVipWechat")
    suspend fun buyVipWechat(@Body map: HashMap<String, Any>): BaseResponse<VipPayWechatBean>


    @Secured
    @POST("vip/buyVipAli")
    suspend fun buyVipAli(@Body map: HashMap<String, Any>): BaseResponse<VipPayZfbBean>


    @Secured
    @POST("camera/getCameraRoom")
    suspend fun getCameraRoom(@Body map: HashMap<String, Any>): BaseResponse<CameraRoomBean>


    @Secured
    @POST("center/getCustomerInfo")
    suspend fun getCustomerInfo(@Body map: HashMap<String,Any>): BaseResponse<CenterInfoBean>


    /**
     * Takes a String-to-String map, so every value must be turned into text before the call.
     */
    @Secured
    @POST("center/unregister")
    suspend fun unregister(@Body map: HashMap<String,String> ): BaseResponse<Any?>


    @Secured
    @POST("center/feedback")
    suspend fun feedback(@Body map: HashMap<String,Any>): BaseResponse<Any?>

    @Secured
    @POST("center/seeVideoDuration")
    suspend fun seeVideoDuration(@Body map: HashMap<String, Any>): BaseResponse<Any?>


    @Secured
    @POST("login/sendMobileCode")
    suspend fun sendMobileCode(@Body map: HashMap<String, String>): BaseResponse<Any?>


    /**
     * Named phoneLogin but posts to login/doMobileLogin, and the Any? value type lets callers put
     * null entries in the map.
     */
    @Secured
    @POST("login/doMobileLogin")
    suspend fun phoneLogin(@Body map: HashMap<String, Any?>): BaseResponse<LoginInfoModel>


    @Secured
    @POST("login/doAliMobileLogin")
    suspend fun doAliMobileLogin(@Body map: HashMap<String, Any?>): BaseResponse<LoginInfoModel>


    /**
     * Posts to login/doWechatLogin despite the doBindWechat name, and returns the same
     * LoginInfoModel as the other login calls.
     */
    @Secured
    @POST("login/doWechatLogin")
    suspend fun doBindWechat(@Body map: HashMap<String, Any?>): BaseResponse<LoginInfoModel>

    @Secured
    @POST("login/doRegisterTourist")
    suspend fun doRegisterTourist(@Body map: HashMap<String, String>): BaseResponse<LoginInfoModel>


    /**
     * Decodes the data as a list of VipComboModel entries, and the list type itself is declared
     * non-nullable.
     */
    @Secured
    @POST("vipConfig/index")
    suspend fun getVipConfig(@Body map: HashMap<String,Any>): BaseResponse<List<VipComboModel>>

    @Secured
    @POST("camera/getCameraAlarmList")
    suspend fun getCameraAlarmList(@Body map: HashMap<String, String>): BaseResponse<DeviceListBean>



    @Secured
    @POST("camera/unlockCameraAlarm")
    suspend fun unlockCameraAlarm(@Body map: HashMap<String, String>): BaseResponse<Any?>
}
