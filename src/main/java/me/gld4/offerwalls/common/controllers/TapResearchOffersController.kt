/*
 * Adapts the TapResearch SDK as an offerwall-only provider that also acts as its own placement
 * listener. init configures the SDK with "apiKey", sets the user identifier when one is given,
 * reports success immediately, and then requests the "placementId" placement unless one is already
 * available. The real state arrives later in onPlacementReady, which either stores a usable
 * placement and publishes its availability or marks the provider disabled. isOfferwallAvailable
 * and showOfferWall both work from that stored placement.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent

import com.tapr.sdk.PlacementListener
import com.tapr.sdk.TRPlacement
import com.tapr.sdk.TapResearch

import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

class TapResearchOffersController: OfferProviderBaseController(), PlacementListener {

    private var placementId: String? = null
    private var apiKey: String? = null
    private var placement: TRPlacement? = null
    private var userId: String? = null
    /**
     * Readable from outside but set only here, when the SDK reports a disabled placement; nothing
     * clears it.
     */
    var forceDisabled = false
        private set

    override fun isOfferwallSupported(): Boolean {
        return true
    }

    private fun getTapResearch(): TapResearch {
        return TapResearch.getInstance()
    }

    override fun isVideoSupported(): Boolean {
        return false
    }

    override val offerwallKind = OfferProvider.TAPRESEARCH

    override fun isVideoAvailable(): Boolean {
        return false
    }

    override fun isOfferwallAvailable(): Boolean {
        // False until onPlacementReady has stored a placement.
        return placement?.isSurveyWallAvailable ?: false
    }

    override fun isNewCredentials(credentials: Map<String, String>?): Boolean {
        if (apiKey != null) {
            return apiKey != credentials!!["apiKey"] || placementId != credentials["placementId"]
        }
        return true
    }

    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        apiKey = credentials!!["apiKey"]
        placementId = credentials["placementId"]
        this.userId = userId

        TapResearch.configure(apiKey, context)
        userId?.let {
            getTapResearch().setUniqueUserIdentifier(it)
        }

        notifyInitDone(true)
        // Skips a new request when a stored placement already has a wall; the loading flag is
        // raised only if a request is actually made.
        if (placement?.isSurveyWallAvailable != true) {
            placementId?.let {
                getTapResearch().initPlacement(it, this)
                isOfferwallLoading = true
            };
        }
    }

    override fun showVideo(context: Activity?) {
    }

    override fun onPlacementReady(placement: TRPlacement?) {
        // A null placement is ignored, so the loading flag raised in init stays on.
        if (placement == null) return

        // a disabled placement disables this provider
        if (placement.placementCode == TRPlacement.DISABLED) {
            forceDisabled = true
            disabled = true
            notifyOfferwallAvailable(false)
            return
        }

        // any code other than NOT_READY makes the placement usable
        if (placement.placementCode != TRPlacement.NOT_READY) {
            this.placement = placement
            isOfferwallLoading = false
            notifyOfferwallAvailable(isOfferwallAvailable())
        }
    }

    override fun showOfferWall(context: Activity) {
        placement?.showSurveyWall(null)
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
}
