/*
 * Defines the common contract that each offerwall provider adapter implements, along with the
 * shared state the host reads. The public five-argument init stores the callback and content
 * listener, clears isInitialized and then calls the subclass init. Any throwable from the subclass
 * init is logged and turned into a failed init report. Subclasses report outcomes only through the
 * notify methods, which update the flags and forward to the stored callback. The default prepare
 * methods report current availability at once, and subclasses with asynchronous SDKs override
 * them.
 */
package me.gld4.offerwalls.common.base

import android.app.Activity
import android.content.Intent
import me.gld4.offerwalls.common.OfferProvider
import timber.log.Timber

abstract class OfferProviderBaseController {

    interface OfferCallback {
        fun onInitDone(opc: OfferProviderBaseController, success: Boolean)
        fun onVideoAvailable(opc: OfferProviderBaseController, isAvailable: Boolean)
        fun onOfferwallAvailable(opc: OfferProviderBaseController, isAvailable: Boolean)
    }

    interface ContentReadyListener {
        fun onContentReady(opc: OfferProviderBaseController)
    }


    val TAG: String = javaClass.name
    private var callback: OfferCallback? = null
    protected var contentReadyListener: ContentReadyListener? = null
    var failed: Boolean = false
    lateinit var prettyName: String
    var isInitialized: Boolean = false
    var isOfferwallLoading: Boolean = false
    var disabled: Boolean = false
    var name: String? = null

    abstract val offerwallKind: OfferProvider


    abstract fun isVideoSupported(): Boolean
    abstract fun isOfferwallSupported(): Boolean

    fun init(
        context: Activity,
        userId: String?,
        credentials: Map<String, String>?,
        cb: OfferCallback?,
        listener: ContentReadyListener?
    ) {

        // The callback must be stored before the subclass init runs, because a subclass may call
        // notifyInitDone synchronously from inside it.
        try {
            contentReadyListener = listener
            callback = cb
            isInitialized = false
            init(context, userId, credentials)
        } catch (t: Throwable) {
            Timber.d(TAG + " Provider failed " + t)
            notifyInitDone(false)
        }
    }

    /**
     * An implementation may report through notifyInitDone synchronously or later; if it throws,
     * the wrapper above reports a failure.
     */
    @Throws(Throwable::class)
    abstract fun init(context: Activity, userId: String?, credentials: Map<String, String>?)

    abstract fun isVideoAvailable(): Boolean
    open fun isNewCredentials(credentials: Map<String, String>?) = true


    open fun pause(context: Activity?) {
    }

    open fun resume(context: Activity?) {
    }

    open fun start(context: Activity?) {
    }

    open fun stop(context: Activity?) {
    }

    abstract fun showVideo(context: Activity?)
    abstract fun isOfferwallAvailable(): Boolean


    open fun prepareOfferwall(context: Activity?) {
        notifyOfferwallAvailable(isOfferwallAvailable())
    }

    open fun prepareVideo(context: Activity?) {
        notifyVideoAvailable(isVideoAvailable())
    }

    abstract fun showOfferWall(context: Activity)

    abstract fun getOfferWallIntent(context: Activity?): Intent?

    protected fun notifyInitDone(success: Boolean) {
        // The callback is dereferenced with !!, so the notify methods may only run after init has
        // stored a non-null callback. failed is set to the inverse of the reported success.
        isInitialized = success
        failed = !success
        callback!!.onInitDone(this, success)
    }

    protected fun notifyVideoAvailable(success: Boolean) {
        callback!!.onVideoAvailable(this, success)
    }

    fun notifyOfferwallAvailable(success: Boolean) {
        // Any availability report, positive or negative, ends the loading state.
        isOfferwallLoading = false
        callback!!.onOfferwallAvailable(this, success)
    }

    open fun destroy() {

    }
}
