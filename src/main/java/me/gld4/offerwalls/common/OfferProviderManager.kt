/*
 * Keeps one controller per offerwall provider in a fixed order and routes credentials, user ids,
 * callbacks and activity lifecycle events to them. updateCredentials enables, disables and
 * initialises controllers from a per-provider credential map. In full-init mode it holds back
 * per-controller completion until every named provider has settled. A single current provider,
 * chosen by name, backs the offerwall queries, while video lookup and the provider lists scan all
 * controllers.
 */
package me.gld4.offerwalls.common

import android.app.Activity

import com.tapjoy.TJPlacementManager
import com.tapjoy.TapjoyConnectCore

import me.gld4.offerwalls.ModuleInitObject
import me.gld4.offerwalls.common.base.OfferProviderBaseController
import me.gld4.offerwalls.common.controllers.AdGateController
import me.gld4.offerwalls.common.controllers.AdGemController
import me.gld4.offerwalls.common.controllers.PrivonorController
import me.gld4.offerwalls.common.controllers.AyetController
import me.gld4.offerwalls.common.controllers.FyberController
import me.gld4.offerwalls.common.controllers.InbrainController
import me.gld4.offerwalls.common.controllers.PollfishOffersController
import me.gld4.offerwalls.common.controllers.TapResearchOffersController
import me.gld4.offerwalls.common.controllers.TapjoyController
import me.gld4.offerwalls.common.controllers.UnityAdsController

//Holds the offerwall provider controllers and manages their lifecycle
class OfferProviderManager {
    /**
     * Insertion order is the registration order below, so scans such as videoProvider and
     * availableController pick the first match, starting with Tapjoy.
     */
    private val offerProviders = LinkedHashMap<OfferProvider, OfferProviderBaseController>()
    private var currentOfferProvider: OfferProviderBaseController? = null
    private var offerCallback: OfferProviderBaseController.OfferCallback? = null
    /**
     * Set only by setOfferCallback with withFullInit true and never cleared; it decides how
     * updateCredentials wires the init callback.
     */
    private var offerFullInit: Boolean = false
    /**
     * User id from the last completed updateCredentials call; a different id forces every named
     * controller to be initialised again.
     */
    private var userId = ""

    /**
     * When true, the manager hides both offerProvider and videoProvider; setOfferProvider(null)
     * turns it on.
     */
    @get:JvmName("isDisabled")
    var disabled = false

    init {
        offerProviders[OfferProvider.TAPJOY] = TapjoyController()
        offerProviders[OfferProvider.ADGEM] = AdGemController()
        offerProviders[OfferProvider.ADGATE] = AdGateController()
        offerProviders[OfferProvider.AYET] = AyetController()
        offerProviders[OfferProvider.FYBER] = FyberController()
        offerProviders[OfferProvider.POLLFISH] = PollfishOffersController()
        offerProviders[OfferProvider.TAPRESEARCH] = TapResearchOffersController()
        offerProviders[OfferProvider.UNITYADS] = UnityAdsController()
        offerProviders[OfferProvider.INBRAIN] = InbrainController()
        offerProviders[OfferProvider.PRIVONOR] = PrivonorController()

        for (controller in offerProviders.values) {
            controller.isInitialized = false
        }
    }

    /**
     * A null map changes nothing. Otherwise every controller is disabled first, so providers
     * missing from the map stay disabled, and each known name is re-enabled only with non-empty
     * credentials.
     */
    fun updateCredentials(context: Activity, credentialMap: Map<String, Map<String, String>>?, listener: OfferProviderBaseController.ContentReadyListener?, userId: String, userRefCode: String) {
        if (credentialMap == null) {
            return
        }
        for (controller in offerProviders.values) {
            controller.disabled = true
        }
        for (providerName in credentialMap.keys) {
            val controller = getProviderController(providerName)
            val credentials = credentialMap[providerName]
            if (controller == null) {
                continue
            }
            // A TapResearch controller with forceDisabled stays disabled even when credentials are
            // present.
            controller.disabled = credentials == null || credentials.isEmpty() || controller is TapResearchOffersController && controller.forceDisabled
            // Ayet is keyed by the referral code; every other provider gets the plain user id.
            val userIdByController: String = when(controller) {
                is AyetController -> userRefCode
                else -> userId
            }
            // Skips controllers that are disabled or already initialised with the same
            // credentials, but only while the user id is unchanged. For example, with stored id
            // "7" and a call for "8", even disabled entries reach init.
            if ((controller.disabled || (controller.isInitialized && !controller.isNewCredentials(credentials))) && this.userId == userId) {
                continue
            }
            //init
            if (offerFullInit) {
                // In full-init mode, availability events pass straight through, but each
                // onInitDone instead rechecks the whole map. Once all are settled, it reports
                // every named controller at once, and each later onInitDone that still finds all
                // settled reports the set again. offerCallback is read when an event arrives, so a
                // callback swapped afterwards receives it.
                controller.init(context, userIdByController, credentials, object : OfferProviderBaseController.OfferCallback {
                    override fun onOfferwallAvailable(opc: OfferProviderBaseController, available: Boolean) {
                        offerCallback?.onOfferwallAvailable(opc, available)
                    }

                    override fun onVideoAvailable(opc: OfferProviderBaseController, available: Boolean) {
                        offerCallback?.onVideoAvailable(opc, available)
                    }

                    override fun onInitDone(opc: OfferProviderBaseController, success: Boolean) {
                        if (checkInitOfAllOffers(credentialMap)) {
                            onFullInitDone(credentialMap)
                        }
                    }
                }, listener)
            } else {
                controller.init(context, userIdByController, credentials, offerCallback, listener)
            }
        }
        // Saved after the loop so the comparison above sees the previous id for every controller.
        this.userId = userId
    }

    private fun onFullInitDone(credentialMap: Map<String, Map<String, String>>) {
        for (providerName in credentialMap.keys) {
            val controller = getProviderController(providerName)
            if (controller != null) {
                offerCallback?.onInitDone(controller, success = controller.isInitialized)
            }
        }
    }

    /**
     * A controller counts as settled when it is disabled or when exactly one of failed and
     * isInitialized is true. Failed true with isInitialized false is settled, while both false is
     * still pending. Unknown names are ignored.
     */
    private fun checkInitOfAllOffers(credentialMap: Map<String, Map<String, String>>): Boolean {
        var allDone = true
        for (providerName in credentialMap.keys) {
            val controller = getProviderController(providerName)
            val credentials = credentialMap[providerName]
            if (controller == null) {
                continue
            }
            allDone = allDone and(controller.disabled || controller.failed != controller.isInitialized)
        }
        return allDone
    }

    private fun getProviderController(provider: String?): OfferProviderBaseController? {
        return try {
            // A null name returns null from the elvis. A name that is not an exact OfferProvider
            // constant makes valueOf throw, which becomes null.
            offerProviders[OfferProvider.valueOf(provider ?: return null)]
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun getProviderController(provider: OfferProvider): OfferProviderBaseController? {
        return try {
            offerProviders[provider]
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Null when the manager is disabled, when no current provider is set, or when that provider is
     * disabled or has no offerwall ready.
     */
    val offerProvider: OfferProviderBaseController?
        get() {
            if (disabled) {
                return null
            }
            if (currentOfferProvider != null && !currentOfferProvider!!.disabled && currentOfferProvider!!.isOfferwallAvailable()) {
                return currentOfferProvider
            }
            return null
        }

    /**
     * An unknown name leaves the manager enabled but with no current provider.
     */
    fun setOfferProvider(provider: String?) {
        disabled = provider == null
        currentOfferProvider = getProviderController(provider)
    }

    /**
     * Lists every controller whose disabled flag is clear, in registration order, whether or not
     * its initialisation finished.
     */
    val initedOfferProviders: ArrayList<OfferProviderBaseController>
        get() {
            val result = ArrayList<OfferProviderBaseController>()
            for (controller in offerProviders.values) {
                if (!controller.disabled) {
                    result.add(controller)
                }
            }
            return result
        }

    /**
     * Ignores the disabled flag; only initialisation and offerwall readiness count.
     */
    val availableOfferProviders: ArrayList<OfferProviderBaseController>
        get() {
            val result = ArrayList<OfferProviderBaseController>()
            for (controller in offerProviders.values) {
                if (controller.isInitialized && controller.isOfferwallAvailable()) {
                    result.add(controller)
                }
            }
            return result
        }

    /**
     * False when no current provider is set.
     */
    fun hasOfferProviderFailed(): Boolean =
        if (currentOfferProvider != null) currentOfferProvider!!.failed else false

    val videoProvider: OfferProviderBaseController?
        get() {
            if (disabled) {
                return null
            }
            for (controller in offerProviders.values) {
                if (controller.isInitialized && !controller.disabled && controller.isVideoAvailable()) {
                    return controller
                }
            }
            return null
        }

    /**
     * Checks offerwall readiness alone, without the manager flag or each controller's disabled and
     * initialised state.
     */
    val availableController: OfferProviderBaseController?
        get() {
            for (controller in offerProviders.values) {
                if (controller.isOfferwallAvailable()) {
                    return controller
                }
            }
            return null
        }

    fun setOfferCallback(callback: OfferProviderBaseController.OfferCallback?) {
        offerCallback = callback
    }

    fun dismissContentShowingTJ() {
        if (TapjoyConnectCore.isFullScreenViewOpen()){
            TJPlacementManager.dismissContentShowing(true)
        }
    }

    /**
     * With withFullInit false, this only swaps the callback and leaves an earlier full-init mode
     * in place. Call it before updateCredentials, which picks the callback wiring at init time.
     */
    fun setOfferCallback(callback: OfferProviderBaseController.OfferCallback?, withFullInit: Boolean) {
        if (!withFullInit) {
            setOfferCallback(callback)
            return
        }
        offerCallback = callback
        offerFullInit = true
    }

    /**
     * Controllers whose video is already loaded are reported through offerCallback straight away;
     * the others are asked to load one.
     */
    fun prepareVideo(context: Activity?) {
        for (controller in offerProviders.values) {
            if (controller.isInitialized && !controller.disabled && controller.isVideoSupported()) {
                if (!controller.isVideoAvailable()) {
                    controller.prepareVideo(context)
                } else {
                    offerCallback?.onVideoAvailable(controller, isAvailable = true)
                }
            }
        }
    }

    /**
     * Acts only on the current provider; with none selected, it returns at once.
     */
    fun prepareOfferwall(context: Activity) {
        val currentOfferProvider = currentOfferProvider ?: return
        if (!currentOfferProvider.disabled && currentOfferProvider.isOfferwallSupported()) {
            if (!currentOfferProvider.isOfferwallAvailable()) {
                currentOfferProvider.prepareOfferwall(context)
            } else {
                offerCallback?.onOfferwallAvailable(currentOfferProvider, isAvailable = true)
            }
        }
    }

    /**
     * Each lifecycle call reaches every controller, and any Throwable from one controller is
     * swallowed so the rest still get the event.
     */
    fun onStart(context: Activity?) {
        for (controller in offerProviders.values) {
            try {
                controller.start(context)
            } catch (t: Throwable) {
            }
        }
    }

    fun onStop(context: Activity?) {
        for (controller in offerProviders.values) {
            try {
                controller.stop(context)
            } catch (t: Throwable) {
            }
        }
    }

    fun onResume(context: Activity?) {
        for (controller in offerProviders.values) {
            try {
                controller.resume(context)
            } catch (t: Throwable) {
            }
        }
    }

    fun onPause(context: Activity?) {
        for (controller in offerProviders.values) {
            try {
                controller.pause(context)
            } catch (t: Throwable) {
            }
        }
    }

    fun onDestroy() {
        for (controller in offerProviders.values) {
            try {
                controller.destroy()
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Reads ModuleInitObject.offerwallsNameMap, so ModuleInitObject.init must have run first;
     * providers without an entry get an empty name.
     */
    fun initPrettyNames(){
        offerProviders.forEach { (key, value) ->
            value.prettyName = ModuleInitObject.offerwallsNameMap[key] ?: ""
        }
    }

    companion object {
        val TAG: String = OfferProviderManager::class.java.name
        /**
         * The getter creates the manager on first read, so reads never return null even though the
         * type is nullable; only this class can assign it.
         */
        var instance: OfferProviderManager? = null
            get() {
                if (field == null) {
                    field = OfferProviderManager()
                }
                return field
            }
            private set
    }
}
