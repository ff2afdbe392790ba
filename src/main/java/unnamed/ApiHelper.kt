/*
 * Builds one Retrofit service lazily on first use. Its OkHttp interceptor adds the saved token as
 * a token header, but only to calls marked @Secured and only while logged in. safeCall, onSuccess
 * and handleResult chain together: a call becomes a response that never throws, onSuccess runs a
 * block on its data, and handleResult toasts any failure.
 */
package unnamed

import com.jallenia.base.data.net.BaseResponse
import com.jallenia.base.manager.AppInfo
import com.monitorfy.assistant.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Marks a call that carries the account's token. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Secured

/** The app's one API, on the base URL of the api_base_url setting. */
object ApiHelper {
    private val service: AppApiService by lazy {
        val client = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            val request = chain.request()
            // Retrofit tags each request with its Invocation, which gives the interface method and
            // its annotations. A request without that tag counts as unsecured.
            val secured = request.tag(Invocation::class.java)?.method()?.isAnnotationPresent(Secured::class.java) == true
            if (secured && AccountState.isLoggedIn) {
                chain.proceed(request.newBuilder().header("token", AccountState.token).build())
            } else {
                chain.proceed(request)
            }
        }).build()
        Retrofit.Builder()
            .baseUrl(AppInfo.context.getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(AppApiService::class.java)
    }

    fun getApiService(): AppApiService = service

    /** A call that fails (no server, bad status, bad body) becomes a failed response. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> safeCall(block: suspend () -> BaseResponse<T>): BaseResponse<T & Any> = try {
        block() as BaseResponse<T & Any>
    } catch (e: Exception) {
        // Code -1 marks a local failure, and the message carries the exception text.
        BaseResponse(-1, "网络异常：${e.message}")
    }

    /** Runs [block] with the data of a successful response. */
    inline fun <T> onSuccess(result: BaseResponse<T>, block: (T) -> Unit): BaseResponse<T> {
        val data = result.data
        // A successful response with null data runs nothing here, and handleResult shows nothing
        // for it either.
        if (result.isSuccess() && data != null) block(data)
        return result
    }

    /** Shows the message of a failed response. */
    fun handleResult(result: BaseResponse<*>) {
        if (!result.isSuccess()) ToastUtils.show(result.msg)
    }
}
