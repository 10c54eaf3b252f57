/*
 * Declares the backend's HTTP endpoints as suspend Retrofit methods and builds the client that
 * serves them. Each method returns a raw Response, so callers check the status and the Gson-parsed
 * body themselves. On every call, create()'s first interceptor reads the active session id from
 * Preferences and appends it and the device language as query parameters. Neither auth method
 * stores the session it returns; the interceptor only reads whatever is stored. Calls to the two
 * authorization paths, and every call made while no session is stored, go out unchanged.
 */
package com.ixritec.common.network

import com.ixritec.common.gui.IxriTecApplication
import com.ixritec.common.network.models.AuthorizeResponseDto
import com.ixritec.common.network.models.BonusCodeUseResponseDto
import com.ixritec.common.network.models.CashbackResponseDto
import com.ixritec.common.network.models.CodeResponseDto
import com.ixritec.common.network.models.DeviceInfoBody
import com.ixritec.common.network.models.DirectLinkResponseDto
import com.ixritec.common.network.models.EventsResponseDto
import com.ixritec.common.network.models.PromoTrackResponseDto
import com.ixritec.common.network.models.base.BaseResponse
import com.ixritec.common.network.models.chest.ChestInfoDto
import com.ixritec.common.network.models.chest.ChestResultDto
import com.ixritec.common.network.models.profile.UserResponseDto
import com.ixritec.common.network.models.withdrawal.FbAuthRequest
import com.ixritec.common.network.models.withdrawal.WithdrawalRequest
import com.ixritec.common.network.models.withdrawal.WithdrawalResponseDto
import com.ixritec.common.util.preferences.Preferences
import com.readystatesoftware.chuck.ChuckInterceptor
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface Api {

    /**
     * The tracking id fills the path, and because the URL starts with offersTrackingPath the
     * interceptor sends the session under "sessionId" instead of "id_token".
     */
    @POST("offers/trackings/{trackingId}/complete")
    suspend fun completeTrackedPromo(@Path("trackingId") trackingId: Int): Response<PromoTrackResponseDto>

    @GET("inl-wt/account")
    suspend fun getProfile(
        @Query("read_news") readNews: Boolean,
        @Query("get_blacklist") getBlacklist: Boolean?,
        @Query("readEvents") readEvents: Boolean?,
    ): Response<UserResponseDto>

    /**
     * This path is skipped by the interceptor, so no session or lang is added; Retrofit omits a
     * query whose value is null, so either token can be sent alone.
     */
    @GET(authorizePath)
    suspend fun auth(
        @Query("fcm_token") fcmToken: String?,
        @Query("id_token") googleIdToken: String?,
    ): Response<AuthorizeResponseDto>

    /**
     * Each entry of params becomes one more query parameter next to referrer.
     */
    @POST("inl-wt/signup")
    suspend fun signUp(
        @Body deviceInfo: DeviceInfoBody,
        @Query("referrer") referrer: String?,
        @QueryMap params: Map<String, String>,
    ): Response<UserResponseDto>

    /**
     * limit defaults to 50, and a null beforeId leaves "before" out of the URL.
     */
    @GET("withdrawals/v2")
    suspend fun getWithdrawals(
        @Query("limit") limit: Int = 50,
        @Query("before") beforeId: Int?,
        @Query("success") success: Boolean,
    ): Response<WithdrawalResponseDto>

    @GET("inl-wt/bonus-code/use")
    suspend fun useBonusCode(@Query("code") code: String): Response<BonusCodeUseResponseDto>

    @GET("inl-wt/agreement/accept")
    suspend fun acceptAgreement(): Response<BaseResponse>

    @POST("withdrawals/v2")
    suspend fun createWithdrawal(@Body withdrawalRequest: WithdrawalRequest): Response<WithdrawalResponseDto>

    @POST("withdrawals/v2/{id}/activate")
    suspend fun activateWithdrawalCode(@Path("id") id: Long): Response<CodeResponseDto>

    @POST("withdrawals/v2/{id}/take")
    suspend fun takeWithdrawalCode(@Path("id") id: Long): Response<CodeResponseDto>

    @GET("inl-wt/chest/info")
    suspend fun getChestInfo(): Response<ChestInfoDto>

    @GET("inl-wt/chest/attempt")
    suspend fun sendChestAttempt(): Response<ChestResultDto>

    /**
     * The given url replaces the base URL for this call.
     */
    @GET
    suspend fun getDirectLink(@Url url: String): Response<DirectLinkResponseDto>

    @GET("inl-wt/events")
    suspend fun getEvents(@Query("before") beforeId: Long?): Response<EventsResponseDto>

    @POST(fbAuthorizePath)
    suspend fun facebookAuth(@Body fbAuthRequest: FbAuthRequest): Response<AuthorizeResponseDto>

    /**
     * With a leading slash Retrofit resolves the path from the host root, dropping any path part
     * of the base URL.
     */
    @GET("/cashback")
    suspend fun cashbackState(): Response<CashbackResponseDto>

    @POST("/cashback/take")
    suspend fun cashbackTake(): Response<CashbackResponseDto>

    @POST("/cashback/start")
    suspend fun cashbackStart(): Response<CashbackResponseDto>

    /**
     * Null advertisingId or androidId is left out of the URL.
     */
    @GET("track")
    suspend fun saveAndroidTracking(
        @Query("advertising_id") advertisingId: String?,
        @Query("android_id") androidId: String?,
        // Network.saveAndroidTracking encodes the referrer already
        @Query("ref", encoded = true) referrer: String,
    ): Response<BaseResponse>

    companion object {

        // Retrofit requires a base URL that ends with "/". The interceptor also builds its match
        // prefixes by joining this value with the paths below. The system property
        // "ixritec.apiHost" points the app at another backend (e.g. the local stand-in).
        private val apiHost = System.getProperty("ixritec.apiHost", "https://api.service.example/")

        private const val appPath = "inl-wt"
        private const val authorizePath = "$appPath/authorize"
        private const val fbAuthorizePath = "$appPath/auth"
        // Must match the literal prefix in completeTrackedPromo's path, because the interceptor
        // compares URLs as text to choose the key name.
        private const val offersTrackingPath = "offers/trackings"

        fun create(): Api {
            val client = OkHttpClient.Builder()
                // Adds the session token and language to every request except the authorization calls
                .addInterceptor { chain ->

                    val request: Request = chain.request()
                    // Read on every request, so a session stored or cleared later takes effect
                    // without rebuilding the client.
                    val sessionId = Preferences.activeSessionId.getString()
                    val requestUrl = request.url().toString()

                    // Substring match on the full URL, so any query string after the authorize
                    // path still counts as an authorization call.
                    if (sessionId.isNullOrBlank() || requestUrl.contains("$apiHost$authorizePath") || requestUrl.contains("$apiHost$fbAuthorizePath")) {
                        return@addInterceptor chain.proceed(request)
                    }

                    val keyName = if (requestUrl.contains("$apiHost$offersTrackingPath")) {
                        "sessionId"
                    } else {
                        "id_token"
                    }

                    // addQueryParameter appends and keeps existing parameters, e.g. getEvents(7)
                    // goes out as inl-wt/events?before=7&id_token=<session>&lang=en.
                    val url = request.url()
                        .newBuilder()
                        .addQueryParameter(keyName, sessionId)
                        .addQueryParameter("lang", Locale.getDefault().language)
                        .build()

                    chain.proceed(request.newBuilder().url(url).build())
                }
                .addInterceptor(ChuckInterceptor(IxriTecApplication.context))
                .build()

            val retrofit: Retrofit = Retrofit.Builder()
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(apiHost)
                .build()

            // Each call builds a separate OkHttpClient and Retrofit instance.
            return retrofit.create(Api::class.java)
        }
    }
}
