/*
 * Wraps the Retrofit api, built once when the object is first used, in suspend functions for auth,
 * profile, cashback, chest, withdrawals, promo tracking and a stream search. Most wrappers go
 * through safetyCall, so callers get a Response or null and then use checkedBody to take a 2xx
 * body or show an error toast. The cashbackIsNotStarted extension picks out one specific server
 * error. Requests that send the advertising ID look it up inline through getAdvertsingId, which
 * yields null on failure. saveAndroidTracking, getDirectLink, completeTrackedPromo and
 * getTwitchStreams catch their own errors and return plain values instead of a Response.
 */
package com.ixritec.common.network

import android.content.Context
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.JsonObject
import com.ixritec.common.gui.IxriTecApplication
import com.ixritec.common.network.models.DeviceInfoBody
import com.ixritec.common.network.models.PromoTrackResponseDto
import com.ixritec.common.network.models.base.BaseResponse
import com.ixritec.common.network.models.profile.UserResponseDto
import com.ixritec.common.network.models.withdrawal.FbAuthCredentials
import com.ixritec.common.network.models.withdrawal.FbAuthRequest
import com.ixritec.common.network.models.withdrawal.WithdrawalRequest
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.parseErrorBodyAsResponseOrNull
import com.ixritec.common.util.preferences.Preferences
import com.ixritec.common.util.preferences.UserPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response
import timber.log.Timber

object Network {

    /**
     * One shared api instance serves every call in this object.
     */
    private val api = Api.create()

    /**
     * Runs [call] and returns its [Response], or null if the call throws.
     */
    private suspend fun <T : BaseResponse> safetyCall(call: suspend () -> Response<T>): Response<T>? {
        // A cancelled call goes on as cancelled; any other Exception comes back as null.
        return try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e("Network error $e")
            null
        }
    }


    /**
     * Reads the error body only for non-2xx replies and compares its exception type with
     * NOT_STARTED. An unparsable body or a missing exception gives false. OkHttp lets a response
     * body be consumed only once, so this check uses it up for any later reader.
     */
    fun <T : BaseResponse> Response<T>.cashbackIsNotStarted(): Boolean =
        if (isSuccessful) {
            false
        } else {
            errorBody()?.string()
                ?.parseErrorBodyAsResponseOrNull()
                ?.exception
                ?.type == NOT_STARTED
        }

    /**
     * Проверяем что сервер вернул 2xx и непустое тело, иначе при showToast отображаем toast об ошибке
     *
     * @return body or null
     */
    fun <T : BaseResponse> Response<T>?.checkedBody(
        context: Context,
        showToast: Boolean = true
    ): T? {
        // A null Response, which safetyCall returns after a thrown call, gives null without a
        // toast.
        if (this != null) {
            if (isSuccessful) {
                val body = body()
                if (body != null) return body
            }
            // Reached both for non-2xx replies and for 2xx replies with an empty body.
            if (showToast) {
                IxriTecUtil.showErrorToast(context, this)
            }
        }
        return null
    }

    suspend fun auth(fcmToken: String?, googleIdToken: String?) = safetyCall {
        api.auth(fcmToken, googleIdToken)
    }

    suspend fun fbAuth(facebookIdToken: String, fcmToken: String?) = safetyCall {
        api.facebookAuth(
            FbAuthRequest(
                FbAuthCredentials(
                    facebookIdToken,
                    fcmToken,
                    getAdvertsingId()
                )
            )
        )
    }

    suspend fun acceptAgreement(): Response<BaseResponse>? = safetyCall {
        api.acceptAgreement()
    }

    suspend fun cashbackState() = safetyCall {
        api.cashbackState()
    }

    suspend fun cashbackStart() = safetyCall {
        api.cashbackStart()
    }

    suspend fun cashbackTake() = safetyCall {
        api.cashbackTake()
    }


    suspend fun getWithdrawals(
        beforeId: Int? = null,
        success: Boolean = false
    ) = safetyCall {
        api.getWithdrawals(beforeId = beforeId, success = success)
    }

    suspend fun getChestInfo() = safetyCall {
        api.getChestInfo()
    }

    suspend fun sendChestAttempt() = safetyCall {
        api.sendChestAttempt()
    }

    suspend fun useBonusCode(code: String) = safetyCall {
        api.useBonusCode(code)
    }

    suspend fun getProfile(
        readNews: Boolean,
        getBlacklist: Boolean?,
        readEvents: Boolean? = true
    ) = safetyCall {
        api.getProfile(readNews, getBlacklist, readEvents)
    }

    suspend fun getEvents(beforeId: Long?) = safetyCall {
        api.getEvents(beforeId)
    }

    suspend fun signUp(params: Map<String, String>): Response<UserResponseDto>? {
        val referrer = Preferences.playReferrer.getSafeString()
        val deviceInfoBody = DeviceInfoBody.create().apply {
            advertisingId = getAdvertsingId()
        }
        // The stored user's gameName is overwritten from params["gname"] before the request is
        // sent. It changes even if sign-up then fails, and becomes null if the key is absent.
        UserPreferences.user.getUser()?.let {
            Timber.i("clearing userProfile data in UserPreferences")
            it.gameName = params["gname"]
            UserPreferences.user.putUser(it)
        }
        return safetyCall {
            Timber.i("start sing in")
            api.signUp(deviceInfoBody, referrer, params)
        }
    }

    suspend fun takeWithdrawalCode(id: Long) = safetyCall {
        api.takeWithdrawalCode(id)
    }

    suspend fun activateWithdrawalCode(id: Long) = safetyCall {
        api.activateWithdrawalCode(id)
    }

    suspend fun createWithdrawal(withdrawalRequest: WithdrawalRequest) =
        safetyCall {
            api.createWithdrawal(withdrawalRequest)
        }

    suspend fun saveAndroidTracking(referrer: String?): Boolean {
        return try {
            // For example, "utm_source=a&b" becomes "utm_source%3Da%26b". A null referrer makes
            // encode throw, so the method returns false without sending a request.
            val encodedReferrer = URLEncoder.encode(referrer, "UTF-8")
            val advertisingId = getAdvertsingId()
            var androidId: String? = null
            // The Android ID is read only when no advertising ID is available, so the server gets
            // only one of the two identifiers.
            if (advertisingId == null) {
                androidId = Settings.Secure.getString(
                    IxriTecApplication.context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            }

            Timber.i("send save tracking request to server")

            val response = api.saveAndroidTracking(
                advertisingId,
                androidId,
                encodedReferrer
            )
            Timber.i("sending save tracking to server request isSuccessful: %s", response.isSuccessful.toString())
            response.isSuccessful
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Error at save track referrer")
            false
        }
    }

    suspend fun getDirectLink(url: String): String? {
        return try {
            val response = api.getDirectLink(url)
            // Returns the url field of the body only on 2xx. Any other status, an empty body or a
            // thrown call gives null.
            if (response.isSuccessful) {
                response.body()?.url
            } else null
        } catch (e: Exception) {
            Timber.e("PromoOffer can't open promo cause $e")
            null
        }
    }

    suspend fun completeTrackedPromo(trackingId: Int): PromoTrackResponseDto? {
        return try {
            val response = api.completeTrackedPromo(trackingId)
            // A non-2xx status or a thrown call gives null, so callers cannot tell an error reply
            // from a network failure.
            if (response.isSuccessful) {
                response.body()
            } else null
        } catch (e: Exception) {
            Timber.e("PromoOffer can't complete track with $e")
            null
        }
    }


    /**
     * Moves to Dispatchers.IO because HttpURLConnection blocks. The result is the parsed
     * JsonObject, or null.
     */
    suspend fun getTwitchStreams(twitchClientId: String, query: String, language: String) = withContext(Dispatchers.IO) {
        return@withContext try {
            val url = String.format(TWITCH_SEARCH_STREAM_URL, query, language)
            // Any non-HTTP connection returns null before a request is made.
            val urlConnection = URL(url).openConnection() as? HttpURLConnection ?: return@withContext null

            urlConnection.setRequestProperty("Accept", "application/vnd.twitchtv.v5+json")
            urlConnection.setRequestProperty("Client-ID", twitchClientId)
            urlConnection.connect()
            // For a 4xx or 5xx status, HttpURLConnection throws when inputStream is read, so error
            // replies end in the catch below and yield null.
            urlConnection.inputStream.reader().use { IxriTecUtil.gson.fromJson(it, JsonObject::class.java) }
        } catch (e: Exception) {
            Timber.e("can't load twitch streams cause $e")
            null
        }
    }

    /**
     * AdvertisingIdClient refuses calls on the main thread and throws. That failure, like any
     * other, turns into null here.
     */
    private fun getAdvertsingId(): String? = try {
        AdvertisingIdClient.getAdvertisingIdInfo(IxriTecApplication.context)
            .id
    } catch (e: Exception) {
        Timber.e("getAdvertisingId error: $e")
        null
    }


    /**
     * Exception type that cashbackIsNotStarted matches in the parsed error body.
     */
    private const val NOT_STARTED = "CASHBACK_IS_NOT_STARTED_EXCEPTION"

    /**
     * Positional placeholders: %1$s takes the game query and %2$s the language. At most 100
     * streams are requested. The system property "ixritec.twitchHost" points it at another host.
     */
    private val TWITCH_SEARCH_STREAM_URL get() = System.getProperty("ixritec.twitchHost", "https://api.twitch.tv/") + "kraken/streams?game=%1\$s&limit=100&language=%2\$s"
}
