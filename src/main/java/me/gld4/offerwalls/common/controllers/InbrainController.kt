/*
 * Wraps the inBrain surveys SDK as an offerwall provider that never offers video. Credentials
 * arrive as a map whose "appId" and "appKey" entries are stored as appKey and apiSecret. init
 * hands them to the SDK, then asks whether surveys exist and reports that answer through
 * notifyInitDone. The offerwall counts as available only after base initialization and while
 * forceDisabled is clear. forceDisabled is set by a negative availability answer or by a failed
 * attempt to show surveys.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent

import com.inbrain.sdk.InBrain
import com.inbrain.sdk.callback.StartSurveysCallback
import com.inbrain.sdk.callback.SurveysAvailableCallback

import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

class InbrainController: OfferProviderBaseController() {

    /**
     * Set when the SDK reports no surveys or fails to open them, and cleared only by a later
     * positive availability answer in init.
     */
    private var forceDisabled = false
    override val offerwallKind: OfferProvider = OfferProvider.INBRAIN

    override fun isOfferwallSupported(): Boolean {
        return true
    }

    override fun isVideoSupported(): Boolean {
        return false
    }

    override fun isVideoAvailable(): Boolean {
        return false
    }

    override fun isOfferwallAvailable(): Boolean {
        return isInitialized && !forceDisabled
    }

    private var appKey: String? = null
    private var apiSecret: String? = null
    /**
     * Returns true until both values are stored, then compares them with the map's "appId" and
     * "appKey" entries in the same pairing init uses; a null map throws once values are stored.
     */
    override fun isNewCredentials(credentials: Map<String, String>?): Boolean {
        if (appKey != null && apiSecret != null) {
            return appKey != credentials!!["appId"] || apiSecret != credentials["appKey"]
        }
        return true
    }

    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, credentials!!["appId"], credentials["appKey"])
    }

    fun init(context: Activity, userId: String?, appKey: String?, apiSecret: String?) {
        this.appKey = appKey
        this.apiSecret = apiSecret
        // If either value is null the SDK is not touched and init reports failure at once.
        if (apiSecret != null && appKey != null) {

            InBrain.getInstance()
                .setInBrain(context, appKey, apiSecret, true, userId)

            InBrain.getInstance().areSurveysAvailable(context, object: SurveysAvailableCallback {
                override fun onSurveysAvailable(isSurveyAvailable: Boolean) {
                    forceDisabled = !isSurveyAvailable
                    notifyInitDone(isSurveyAvailable)
                }
            })

        } else {
            notifyInitDone(false)
        }
    }

    override fun showVideo(context: Activity?) {
    }

    override fun showOfferWall(context: Activity) {
        isOfferwallLoading = true
        InBrain.getInstance()
            .showSurveys(context, object : StartSurveysCallback {
                override fun onSuccess() {
                    isOfferwallLoading = false
                }

                override fun onFail(message: String) {
                    isOfferwallLoading = false
                    forceDisabled = true
                }
            })
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
}
