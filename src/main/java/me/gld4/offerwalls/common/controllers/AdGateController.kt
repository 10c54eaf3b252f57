/*
 * Adapts the AdGate Media SDK to the provider base as an offerwall-only source. Init records the
 * wall code and user id, reuses a single SDK instance and reports success synchronously.
 * prepareOfferwall loads the wall on the UI thread, and the load callbacks set offerwallReady
 * before they report availability. After the wall is closed it is marked not ready and loaded
 * again, so each show is followed by a fresh load.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent
import com.adgatemedia.sdk.classes.AdGateMedia
import com.adgatemedia.sdk.network.OnOfferWallLoadFailed
import com.adgatemedia.sdk.network.OnOfferWallLoadSuccess
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

internal class AdGateController : OfferProviderBaseController() {

    override val offerwallKind = OfferProvider.ADGATE
    override fun isVideoSupported() = false
    override fun isOfferwallSupported() = true

    private var adGate: AdGateMedia? = null
    private var wallCode: String? = null
    private var userId: String? = null
    private var offerwallReady = false

    /**
     * True when no wall code is stored yet or the map's appId differs from it; a null map throws.
     */
    override fun isNewCredentials(credentials: Map<String, String>?) =
        wallCode == null || wallCode != credentials!!.get(
            "appId"
        )

    @Throws(Throwable::class)
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, wallCode = credentials!!.get("appId"))
    }


    override fun isVideoAvailable() = false
    /**
     * Needs both the SDK instance and a successful load, so this stays false until a load success
     * callback has run.
     */
    override fun isOfferwallAvailable() = adGate != null && offerwallReady
    override fun showVideo(context: Activity?) {
    }


    @Throws(Throwable::class)
    fun init(context: Activity, userId: String?, wallCode: String?) {
        this.wallCode = wallCode
        this.userId = userId
        if (adGate == null) {
            adGate = AdGateMedia.getInstance().also {
                it.setDebugMode(true)
            }
        }
        notifyInitDone(true)
    }

    override fun prepareOfferwall(context: Activity?) {
        // With a null context nothing is loaded and no availability is reported.
        context?.runOnUiThread {
            isOfferwallLoading = true
            adGate!!.loadOfferWall(
                context,
                wallCode!!,
                userId,
                HashMap<String, String>(),
                OnOfferWallLoadSuccess {
                    offerwallReady = true
                    notifyOfferwallAvailable(true)
                },
                OnOfferWallLoadFailed {
                    offerwallReady = false
                    notifyOfferwallAvailable(false)
                })
        }
    }

    override fun showOfferWall(context: Activity) {
        adGate!!.showOfferWall(context,
                AdGateMedia.OnOfferWallClosed {
                    // Loading again right after closing keeps a wall ready for the next show.
                    offerwallReady = false
                    notifyOfferwallAvailable(false)
                    prepareOfferwall(context)
                })
        }

override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
    }
