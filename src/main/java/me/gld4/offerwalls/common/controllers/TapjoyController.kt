/*
 * Connects the Tapjoy SDK and runs two placements, one for video and one for the offerwall, with
 * the controller itself acting as connect, user id and placement listener. Initialization is a
 * chain: init calls connect, onConnectSuccess sets the user id, and onSetUserIDSuccess finally
 * reports success, while a failure at either step reports failure. prepareVideo and
 * prepareOfferwall create and request the placements, and the callbacks tell them apart by
 * comparing against the stored placements. Activity start and stop are forwarded to the SDK, while
 * pause, resume and destroy do nothing.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent

import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJSetUserIDListener
import com.tapjoy.Tapjoy

import me.gld4.offerwalls.ModuleInitObject
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

import timber.log.Timber

class TapjoyController : OfferProviderBaseController(), TJPlacementListener, TJConnectListener, TJSetUserIDListener {

    override val offerwallKind = OfferProvider.TAPJOY

    private var videoPlacement: TJPlacement? = null
    private var offerwallPlacement: TJPlacement? = null
    private var sdkKey: String? = null
    private var userId: String? = null

    override fun isNewCredentials(credentials: Map<String, String>?): Boolean {
        if (sdkKey != null) {
            return sdkKey != credentials!!["sdkKey"]
        }
        return true
    }

    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        init(context, userId, credentials!!["sdkKey"])
    }

    private fun init(context: Activity, userId: String?, sdkKey: String?) {
        // Computed before the fields are overwritten; for example, the same key with a different
        // user still forces a fresh connect and user id call.
        val isNewCredentials = this.sdkKey != sdkKey || this.userId != userId
        this.sdkKey = sdkKey
        this.userId = userId

        Timber.d("start Tapjoy connect")
        // An already connected SDK with an unchanged key and user skips the callback chain and
        // reports success immediately.
        if (Tapjoy.isConnected() && !isNewCredentials) {
            notifyInitDone(true)
        } else {
            Tapjoy.connect(context, sdkKey, null, this)
            // Consent is sent as "1" or "0" from the module's GDPR flag, right after the connect
            // request is made.
            Tapjoy.setUserConsent(if (ModuleInitObject.getGdpr()) "1" else "0")
        }
    }

    override fun showVideo(context: Activity?) {
        videoPlacement?.showContent()
    }

    override fun showOfferWall(context: Activity) {
        offerwallPlacement?.showContent()
    }

    override fun isOfferwallAvailable(): Boolean {
        return if (offerwallPlacement?.isContentReady == true) {
            true
        } else {
            false
        }
    }

    override fun isVideoAvailable(): Boolean {
        return if (videoPlacement?.isContentReady == true) {
            true
        } else {
            false
        }
    }

    override fun prepareVideo(context: Activity?) {
        // Replaces any earlier placement, so callbacks for the old one no longer match either
        // field in the checks below.
        videoPlacement = Tapjoy.getPlacement("check_videos", this)
        videoPlacement!!.requestContent()
    }

    override fun prepareOfferwall(context: Activity?) {
        offerwallPlacement = Tapjoy.getPlacement("offerwall", this)
        offerwallPlacement!!.requestContent()
        isOfferwallLoading = true
    }

    override fun pause(context: Activity?) {
    }

    override fun resume(context: Activity?) {
    }

    override fun start(context: Activity?) {
        Tapjoy.onActivityStart(context)
    }

    override fun stop(context: Activity?) {
        Tapjoy.onActivityStop(context)
    }

    /**
     * A failed request still publishes the placement's current content flag, for whichever
     * placement it belongs to.
     */
    override fun onRequestFailure(tjPlacement: TJPlacement, tjError: TJError) {
        if (tjPlacement == videoPlacement) {
            notifyVideoAvailable(tjPlacement.isContentAvailable)
        } else if (tjPlacement == offerwallPlacement){
            notifyOfferwallAvailable(tjPlacement.isContentAvailable)
        }
    }

    override fun onRequestSuccess(tjPlacement: TJPlacement) {
    }

    override fun onContentReady(tjPlacement: TJPlacement) {
        if (tjPlacement == videoPlacement) {
            Timber.d("Tapjoy video content ready")
            notifyVideoAvailable(tjPlacement.isContentAvailable)
        } else if (tjPlacement == offerwallPlacement){
            Timber.d("Tapjoy offerwall content ready")
            isOfferwallLoading = false
            notifyOfferwallAvailable(tjPlacement.isContentAvailable)
        }

        // Runs for every ready placement, including ones that match neither field.
        contentReadyListener?.onContentReady(this)
    }

    override fun onContentShow(tjPlacement: TJPlacement) {

    }

    override fun onContentDismiss(tjPlacement: TJPlacement) {

    }

    override fun onPurchaseRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, productId: String) {

    }

    override fun onRewardRequest(tjPlacement: TJPlacement, tjActionRequest: TJActionRequest, itemId: String, quantity: Int) {

    }

    override fun onClick(tjPlacement: TJPlacement) {

    }

    override fun onConnectSuccess() {
        Timber.d("Tapjoy connect success")
        Tapjoy.setUserID(userId, this);
    }

    override fun onConnectFailure() {
        Timber.d("Tapjoy connect failure")
        notifyInitDone(false)
    }

    override fun onSetUserIDSuccess() {
        Timber.d("Tapjoy set user id success")
        notifyInitDone(true)
    }

    override fun onSetUserIDFailure(error: String) {
        Timber.d("Tapjoy set user id failure")
        // A user id failure is treated like a connect failure, so init reports false.
        onConnectFailure()
    }

    override fun destroy() {

    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }

    override fun isOfferwallSupported(): Boolean {
        return true
    }

    override fun isVideoSupported(): Boolean {
        return true
    }
}
