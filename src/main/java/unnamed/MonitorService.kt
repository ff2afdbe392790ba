/*
 * Wraps the API calls of the camera and account screens in safeCall, so none of them throws. Calls
 * that take onSuccess go through done, which runs it on any successful code, even without data,
 * and toasts otherwise. The login calls instead hand the raw response back for the caller to
 * handle.
 */
package unnamed

import com.jallenia.base.base.CenterInfoBean
import com.jallenia.base.data.net.BaseResponse
import com.tools.countdown.bean.LoginInfoModel

/** The server calls of the account and camera view models; failures show their message. */
class MonitorService {
    /**
     * Fetched on each use; ApiHelper builds the service only once.
     */
    private val api get() = ApiHelper.getApiService()

    suspend fun reportCameraDuration() {
        // Sends 60, the 60000 ms report interval expressed in seconds. The result is ignored, so a
        // failed report is silent.
        ApiHelper.safeCall { api.reportCameraDuration(hashMapOf("duration" to Constants.DEFAULT_REPORT_TIME / 1000)) }
    }

    /** The reward for watching a video: more monitoring time. */
    suspend fun claimReward(onSuccess: () -> Unit) = done(ApiHelper.safeCall { api.seeVideoDuration(hashMapOf()) }, onSuccess)

    suspend fun getCenterInfo(onResult: (CenterInfoBean) -> Unit) {
        ApiHelper.handleResult(ApiHelper.onSuccess(ApiHelper.safeCall { api.getCustomerInfo(hashMapOf()) }, onResult))
    }

    suspend fun renameCamera(name: String, id: Int, onSuccess: () -> Unit) =
        done(ApiHelper.safeCall { api.renameCamera(hashMapOf("id" to id, "name" to name)) }, onSuccess)

    suspend fun deleteCamera(id: Int, onSuccess: () -> Unit) =
        done(ApiHelper.safeCall { api.delCamera(hashMapOf("id" to id)) }, onSuccess)

    suspend fun bindWechat(map: HashMap<String, Any>): BaseResponse<LoginInfoModel> =
        ApiHelper.safeCall { api.doBindWechat(HashMap(map)) }

    /** One-click login with the carrier's access token. */
    suspend fun loginByToken(map: HashMap<String, Any>): BaseResponse<LoginInfoModel> =
        ApiHelper.safeCall { api.doAliMobileLogin(HashMap(map)) }

    private fun done(result: BaseResponse<*>, onSuccess: () -> Unit) {
        if (result.isSuccess()) onSuccess() else ApiHelper.handleResult(result)
    }
}

class DeviceRepository

open class BaseRepository<T>

class ViewState<T>

interface BaseService
