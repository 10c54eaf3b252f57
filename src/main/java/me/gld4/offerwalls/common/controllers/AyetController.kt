/*
 * Adapts the Ayet publisher SDK as an offerwall-only provider whose availability equals the SDK's
 * own initialized state. Init stores appId and placement. It then either starts the SDK with a
 * balance callback that reports the outcome later, or reports success at once. Showing the wall
 * uses the application context and the stored placement.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent
import com.ayetstudios.publishersdk.AyetSdk
import com.ayetstudios.publishersdk.interfaces.UserBalanceCallback
import com.ayetstudios.publishersdk.messages.SdkUserBalance
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

internal class AyetController : OfferProviderBaseController() {

    override val offerwallKind: OfferProvider
        get() = OfferProvider.AYET

    override fun isVideoSupported() = false
    override fun isOfferwallSupported() = true

    private var appId: String? = null
    private var placement: String? = null

    /**
     * Credentials are new when nothing is stored yet or when appId or placement differs. For
     * example, the same appId with another placement counts as new. A null map throws.
     */
    override fun isNewCredentials(credentials: Map<String, String>?) =
        appId == null || appId != credentials!!.get("appId") || placement != credentials.get("placement")

    @Throws(Throwable::class)
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, appId = credentials!!.get("appId"), appKey = credentials.get("appKey"),
            placement = credentials.get("placement"))
    }


    override fun isVideoAvailable() = false
    override fun isOfferwallAvailable() = AyetSdk.isInitialized()
    override fun showVideo(context: Activity?) {
    }


    @Throws(Throwable::class)
    fun init(
        context: Activity,
        userId: String?,
        appId: String?,
        appKey: String?,
        placement: String?
    ) {
        this.appId = appId
        this.placement = placement
        // The SDK is set up only once. When it is already initialized, init is reported at once,
        // since the base init has cleared isInitialized.
        if (!AyetSdk.isInitialized()) {
            AyetSdk.init(context.application, userId, object : UserBalanceCallback {

                override fun userBalanceInitialized(sdkUserBalance: SdkUserBalance) {
                    // Init and offerwall availability are both reported with the SDK's current
                    // initialized flag, so a false value reports a failed init and an unavailable
                    // wall.
                    AyetSdk.isInitialized().let {
                        notifyInitDone(it)
                        notifyOfferwallAvailable(it)
                    }
                }

                override fun userBalanceChanged(sdkUserBalance: SdkUserBalance) {
                }

                override fun initializationFailed() {
                    // Only the init failure is reported; no offerwall availability report follows.
                    notifyInitDone(false)
                }
            }, appKey)
        } else notifyInitDone(true)
    }

    /**
     * Nothing is loaded here, since availability is reported when the SDK finishes initializing.
     */
    override fun prepareOfferwall(context: Activity?) {
    }

    override fun showOfferWall(context: Activity) {
        AyetSdk.showOfferwall(context.application, placement)
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
    }
