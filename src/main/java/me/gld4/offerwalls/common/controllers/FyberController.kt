/*
 * Adapts the Fyber SDK as an offerwall-only provider that works through an Intent returned by an
 * offerwall request. Each init starts the SDK with the app id and user id, applies the GDPR
 * consent from ModuleInitObject and creates a requester that calls back into this object.
 * prepareOfferwall issues a request. onAdAvailable stores the intent, reports availability and
 * tells the content listener, while the two failure callbacks only clear the intent and the
 * loading flag.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent
import com.fyber.Fyber
import com.fyber.ads.AdFormat
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestCallback
import com.fyber.requesters.RequestError
import com.fyber.user.User
import com.fyber.utils.FyberLogger
import me.gld4.offerwalls.ModuleInitObject
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

internal class FyberController : OfferProviderBaseController(), RequestCallback {

    override val offerwallKind = OfferProvider.FYBER
    override fun isVideoSupported() = false
    override fun isOfferwallSupported() = true

    private var offerWallIntent: Intent? = null
    private var offerWallRequester: OfferWallRequester? = null
    private var appId: String? = null

    override fun isNewCredentials(credentials: Map<String, String>?) =
        appId == null || appId != credentials!!.get("appId")

    @Throws(Throwable::class)
    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, appId = credentials!!.get("appId"))
    }


    override fun isVideoAvailable() = false
    override fun isOfferwallAvailable() = offerWallIntent != null
    override fun showVideo(context: Activity?) {
    }


    @Throws(Throwable::class)
    fun init(context: Activity, userId: String?, appId: String?) {
        this.appId = appId
        FyberLogger.enableLogging(true)
        // A missing appId throws here, and the base init reports that as a failed init.
        Fyber.with(appId!!, context)
                .withUserId(userId)
                .start()
        User.setGdprConsent(ModuleInitObject.getGdpr(), context)
        offerWallRequester = OfferWallRequester.create(this)
        notifyInitDone(true)
    }

    override fun prepareOfferwall(context: Activity?) {
        offerWallRequester!!.request(context)
        isOfferwallLoading = true
    }

    override fun showOfferWall(context: Activity) {
        // Without a stored intent, showing does nothing.
        offerWallIntent?.let {
            context.startActivity(it)
        }
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return offerWallIntent
    }

    override fun onAdAvailable(intent: Intent) {
        offerWallIntent = intent
        isOfferwallLoading = false
        notifyOfferwallAvailable(true)
        contentReadyListener?.onContentReady(this)
    }

    override fun onAdNotAvailable(adFormat: AdFormat) {
        // No availability report is sent on this path or on a request error, so callers see the
        // change only through isOfferwallAvailable returning false.
        offerWallIntent = null
        isOfferwallLoading = false
    }

    override fun onRequestError(exception: RequestError) {
        offerWallIntent = null
        isOfferwallLoading = false
    }
}
