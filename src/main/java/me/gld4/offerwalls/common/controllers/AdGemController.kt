/*
 * Adapts the AdGem SDK as an offerwall-only provider and receives wall state through its own
 * OfferWallCallback registration. The SDK object is created and configured once, and later inits
 * only update appId. Availability comes from the SDK's state callbacks, not from prepareOfferwall,
 * which does nothing.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent
import com.adgem.android.AdGem
import com.adgem.android.OfferWallCallback
import com.adgem.android.PlayerMetadata
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

internal class AdGemController : OfferProviderBaseController(), OfferWallCallback {

    override val offerwallKind = OfferProvider.ADGEM
    override fun isVideoSupported() = false
    override fun isOfferwallSupported() = true
    private var appId: String? = null
    private var adgem: AdGem? = null

    override fun isNewCredentials(credentials: Map<String, String>?) =
        appId == null || appId != credentials!!.get(
            "appId"
        )

    @Throws(Throwable::class)
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, appId = credentials!!.get("appId"))
    }


    override fun isVideoAvailable() = false
    override fun isOfferwallAvailable() = adgem?.let { it.isOfferWallReady } == true
    override fun showVideo(context: Activity?) {
    }


    @Throws(Throwable::class)
    fun init(context: Activity, userId: String?, appId: String?) {
        this.appId = appId
        // On a repeat init the player metadata is not set again. A null userId throws here, and
        // the base init then reports a failed init. When the wall is already ready, the
        // availability report reaches the callback before onInitDone.
        if (adgem == null) {
            adgem = AdGem.get().also {
                it.setPlayerMetaData(PlayerMetadata.Builder().id(userId!!).build())
                it.registerOfferWallCallback(this)
                if (it.isOfferWallReady) notifyOfferwallAvailable(true)
                else isOfferwallLoading = true
            }
        }
        notifyInitDone(true)
    }

    override fun prepareOfferwall(context: Activity?) {
    }

    override fun showOfferWall(context: Activity) {

        adgem!!.showOfferWall(context)
    }

    override fun onOfferWallClosed() {
        // After closing, the provider counts as loading until the SDK reports STATE_READY again.
        isOfferwallLoading = true
    }

    override fun onOfferWallStateChanged(state: Int) {
        // Only STATE_READY is acted on; other states leave the loading flag unchanged.
        if (state == OfferWallCallback.STATE_READY) {
            isOfferwallLoading = false
            notifyOfferwallAvailable(true)
        }
    }

    /**
     * Rewards are not handled here.
     */
    override fun onOfferWallReward(coins: Int) {
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
    }
