/*
 * Connects Unity Ads to the shared offer-provider controller, handling only rewarded video on one
 * placement and reporting offerwalls as neither supported nor available. init stores the app id
 * and starts the SDK with an internal listener that sends video availability through
 * notifyVideoAvailable. It then reports init done right away. Callers' listeners are wrapped in
 * inner listeners kept in a map, so each can be attached to and detached from the SDK on its own.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController
import me.gld4.offerwalls.common.interfaces.UnityAdsListener

public class UnityAdsController : OfferProviderBaseController() {
    /**
     * App id from the last init call. It is null until the first init and is read by
     * isNewCredentials.
     */
    private var appId: String? = null
    override val offerwallKind = OfferProvider.UNITYADS
    /**
     * Maps each caller's listener to the wrapper registered with the SDK, since removal must pass
     * that same wrapper instance.
     */
    private val externalListeners = HashMap<UnityAdsListener, InnerUnityAdsListener>()

    override fun isOfferwallSupported(): Boolean {
        return false
    }

    override fun isVideoSupported(): Boolean {
        return true
    }

    /**
     * Credentials must not be null. The result is true before any init or when the "appId" entry
     * differs; for example, stored "a" and an entry of "b" give true.
     */
    override fun isNewCredentials(credentials: Map<String, String>?): Boolean {
        return appId == null || appId != credentials!!["appId"]
    }

    override fun prepareOfferwall(context: Activity?) {}
    override fun showOfferWall(context: Activity) {}

    /**
     * Reads only the "appId" entry of the map.
     */
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, credentials!!["appId"])
    }

    override fun isOfferwallAvailable(): Boolean {
        return false
    }

    override fun isVideoAvailable(): Boolean {
        // Asks the SDK each time rather than caching.
        return UnityAds.isReady(REWARDED_VIDEO)
    }

    public fun init(context: Activity?, userId: String?, appId: String?) {
        this.appId = appId
        // This wrapper has no external listener, so only its overrides act. Finish re-checks
        // readiness because a shown ad may leave the placement not ready. Ready events for other
        // placements are ignored. The last argument turns test mode off.
        UnityAds.initialize(context, appId, object : InnerUnityAdsListener(null) {
            override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState) {
                notifyVideoAvailable(UnityAds.isReady(REWARDED_VIDEO))
            }

            override fun onUnityAdsReady(placementId: String) {
                if (REWARDED_VIDEO == placementId) {
                    notifyVideoAvailable(true)
                }
            }
        }, false)
        // Reported as soon as initialize returns, before any ready event.
        notifyInitDone(true)
    }

    public override fun showVideo(context: Activity?) {
        // When the placement is not ready, nothing is shown and no callback fires.
        if (UnityAds.isReady(REWARDED_VIDEO)) {
            UnityAds.show(context, REWARDED_VIDEO)
        }
    }

    public fun addExternalListener(unityAdsListener: UnityAdsListener) {
        // One inner listener per caller's listener (the same one when added again), so each caller
        // removes just its own.
        UnityAds.addListener(externalListeners.getOrPut(unityAdsListener) { object : InnerUnityAdsListener(unityAdsListener) {} })
    }

    public fun removeExternalListener(unityAdsListener: UnityAdsListener) {
        // Does nothing for a listener that was never added.
        UnityAds.removeListener(externalListeners.remove(unityAdsListener))
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }

    // Forwards Unity Ads events to the optional external listener.
    abstract inner class InnerUnityAdsListener(private val externalUnityAdsListener: UnityAdsListener?) : IUnityAdsListener {
        override fun onUnityAdsStart(placementId: String) {
            if (externalUnityAdsListener != null) {
                externalUnityAdsListener.onUnityAdsStart(placementId)
            }
        }

        /**
         * Only COMPLETED finishes are forwarded; other finish states are dropped.
         */
        override fun onUnityAdsFinish(placementId: String, state: UnityAds.FinishState) {
            if (state == UnityAds.FinishState.COMPLETED) {
                if (externalUnityAdsListener != null) {
                    externalUnityAdsListener.onUnityAdsSuccessfullyFinish()
                }
            }
        }

        override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String) {
            if (externalUnityAdsListener != null) {
                externalUnityAdsListener.onUnityAdsError(error, message)
            }
        }

        override fun onUnityAdsReady(placementId: String) {
            if (externalUnityAdsListener != null) {
                externalUnityAdsListener.onUnityAdsReady(placementId)
            }
        }
    }

    companion object {
        private const val REWARDED_VIDEO = "rewardedVideo"
    }

}
