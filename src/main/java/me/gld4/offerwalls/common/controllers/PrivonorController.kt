/*
 * Adapts the Privonor SDK as an offerwall-only provider that is initialized asynchronously and
 * opened through an Intent from the SDK. Init reads appKey and appId from the credentials, and the
 * SDK's initialisation listener calls back into this object to report the outcome. Availability
 * checks the SDK while a context is held and falls back to the isInitialized flag after destroy
 * has cleared it. A failure to start the offerwall activity disables the wall for the rest of this
 * object's life.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.privonor.sdk.Privonor
import io.privonor.sdk.PrivonorInitialisationListener
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

internal class PrivonorController : OfferProviderBaseController(), PrivonorInitialisationListener {

    override val offerwallKind = OfferProvider.PRIVONOR
    override fun isVideoSupported() = false
    override fun isOfferwallSupported() = true

    /**
     * Every credentials map counts as new, so each init calls Privonor.init again.
     */
    override fun isNewCredentials(credentials: Map<String, String>?) = true

    /**
     * Held for availability checks and cleared by destroy.
     */
    private var context: Context? = null

    private var appKey: String? = null
    private var apiSecret: String? = null

    private var forceDisabled = false

    @Throws(Throwable::class)
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        this.context = context
        // The credential under the key appId is passed as apiSecret.
        init(context, userId, appKey = credentials!!.get("appKey"), apiSecret = credentials.get("appId"))
    }


    override fun isVideoAvailable() = false
    override fun isOfferwallAvailable(): Boolean {
        context?.let {
            return (Privonor.isInitialized() && !forceDisabled && Privonor.canShowOfferwall(it))
        }
        return isInitialized && !forceDisabled
    }

    override fun showVideo(context: Activity?) {
    }


    @Throws(Throwable::class)
    fun init(context: Activity, userId: String?, appKey: String?, apiSecret: String?) {
        this.appKey = appKey
        this.apiSecret = apiSecret
        // Both values must be present; otherwise failure is reported synchronously and the SDK is
        // not called.
        if (apiSecret != null && appKey != null) {
            Privonor.init(
                context,
                appKey,
                Privonor.Options().setUserId(userId),
                this
            )
        } else notifyInitDone(false)

    }

    override fun destroy() {
        super.destroy()
        context = null
    }

    override fun showOfferWall(context: Activity) {
        try {
            isOfferwallLoading = true
            context.startActivity(Privonor.getOfferwallIntent(context))
            // The loading flag is set only while the startActivity call runs.
            isOfferwallLoading = false
        } catch (e: Exception) {
            // the offerwall could not be opened -> disable it
            forceDisabled = true
             isOfferwallLoading = false
        }
    }

    override fun onInitialisationError(exception: Exception?) {
        notifyInitDone(false)
    }

    override fun onInitialisationFinished() {
        notifyInitDone(true)
    }
    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
    }
