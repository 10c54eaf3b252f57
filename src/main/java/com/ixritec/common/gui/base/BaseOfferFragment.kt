/*
 * Ties the shared offer provider manager to a fragment's lifecycle, forwarding each start, resume,
 * pause, stop and destroy to it. onCreate takes the manager singleton. initUI then looks up the
 * video controller, attaches a listener that routes finished videos to onUnityAdsFinish, and adds
 * the offerwalls component. Each successful provider init triggers offerwall and video
 * preparation, and availability or content-ready callbacks refresh the component from the
 * initialized providers. showOfferwallFragment either shows a warning dialog when the manager is
 * disabled or swaps in the offerwalls screen.
 */
package com.ixritec.common.gui.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.ixritec.common.R
import com.ixritec.common.config.Bindings
import com.ixritec.common.gui.activities.SupportActivity
import com.ixritec.common.gui.components.OfferwallsComponent
import com.ixritec.common.gui.fragments.OfferwallsFragment
import com.ixritec.common.network.models.withdrawal.NotReadyReasonDto
import com.ixritec.common.util.asString
import com.ixritec.common.util.showDialog
import com.ixritec.common.util.IxriTecUtil
import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.OfferProviderManager
import me.gld4.offerwalls.common.base.OfferProviderBaseController
import me.gld4.offerwalls.common.controllers.UnityAdsController
import me.gld4.offerwalls.common.interfaces.UnityAdsListener
import timber.log.Timber

abstract class BaseOfferFragment protected constructor(
    @LayoutRes private val layoutId: Int,
    titleText: String
) : BaseFragment(layoutId, titleText),
    OfferProviderBaseController.OfferCallback,
    OfferProviderBaseController.ContentReadyListener {

    /**
     * Assigned in onCreate; the !! there throws if no manager instance exists yet.
     */
    protected lateinit var offerManager: OfferProviderManager
    protected var unityAdsController: UnityAdsController? = null

    private val offerwallsComponent: OfferwallsComponent =
        OfferwallsComponent()

    private val unityAdsListener: UnityAdsListener = object : UnityAdsListener {
        override fun onUnityAdsSuccessfullyFinish() {
            onUnityAdsFinish()
        }
    }

    /**
     * A null or disabled controller gives false, so callers can check this before showVideo.
     */
    protected val unityAdsAvailable: Boolean
        get() = unityAdsController?.let { !it.disabled && it.isVideoAvailable() } ?: false

    override fun initUI(view: View, savedInstanceState: Bundle?) {
        // Back makes the view again: the component and the listener are added once, for the
        // fragment's life.
        if (offerwallsComponent in components) return
        // A plain as cast, so a null or non-UnityAdsController result throws here.
        unityAdsController =
            offerManager.getProviderController(OfferProvider.UNITYADS) as UnityAdsController
        unityAdsController?.addExternalListener(unityAdsListener)

        components.add(offerwallsComponent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        offerManager = OfferProviderManager.instance!!
    }

    override fun onStart() {
        super.onStart()
        // Callbacks are registered on every start but cleared only in onDestroy, so provider
        // events still arrive while the fragment is stopped.
        offerManager.setOfferCallback(this, true)
        offerManager.onStart(requireActivity())
    }

    override fun onResume() {
        super.onResume()
        offerManager.onResume(requireActivity())
        offerManager.dismissContentShowingTJ()
    }

    override fun onStop() {
        offerManager.onStop(requireActivity())
        super.onStop()
    }

    override fun onPause() {
        offerManager.onPause(requireActivity())
        super.onPause()
    }

    override fun onDestroy() {
        // The listener is removed only when the controller is not disabled.
        if (unityAdsController != null && !unityAdsController!!.disabled)
            unityAdsController!!.removeExternalListener(unityAdsListener)
        offerManager.setOfferCallback(null, true)
        offerManager.onDestroy()
        super.onDestroy()
    }

    open fun onUnityAdsFinish() {
    }

    fun showUnityVideo() {
        // Throws if initUI never set the controller; check unityAdsAvailable first.
        unityAdsController!!.showVideo(requireActivity())
    }

    fun showOfferwallFragment() {
        Timber.d("start showing offerwall fragment")
        IxriTecUtil.reportEventMetric("press_show_offerwalls")

        if (offerManager.disabled) {
            Timber.d("cant show offerwall fragment - offer manager is disabled")
            val ctx = context ?: return
            ctx.showDialog(
                with(Bindings.BString) { NotReadyReasonDto.FRAUD_ALERT.getWithdrawErrorMessageString() },
                R.string.event_message_warn.asString(),
                R.string.cancel.asString(), R.string.support_send_btn.asString(),
                null,
                {
                    // Reads context when the button is clicked, so nothing starts if the fragment
                    // has detached by then.
                    context?.startActivity(Intent(context, SupportActivity::class.java))
                }
            )
            return
        }

        val ft = parentFragmentManager.beginTransaction()
        // Replaces whatever fills the container. Going back pops to this fragment and rebuilds its
        // view, where initUI's guard skips a second registration.
        ft.replace(R.id.container, OfferwallsFragment.create())
        ft.addToBackStack("OFFERWALLS")
        ft.commit()
        IxriTecUtil.reportEventMetric("Show Offerwalls")
    }

    override fun onInitDone(opc: OfferProviderBaseController, success: Boolean) {
        Timber.d(
            "initialization one of provider(" +
                    opc.prettyName +
                    ") done with success=" + success
        )
        // requireActivity throws once the fragment is detached, so late init results are ignored
        // instead of prepared.
        if (success && isAdded) {
            Timber.d("provider(" + opc.prettyName + ") starts preparing")
            opc.prepareOfferwall(requireActivity())
            opc.prepareVideo(requireActivity())
        }
    }

    override fun onOfferwallAvailable(opc: OfferProviderBaseController, available: Boolean) {
        Timber.d("provider(" + opc.prettyName + ") has available offerwall")
        // The available flag is not consulted; the component is rebuilt from the whole list of
        // initialized providers each time.
        offerwallsComponent.update(offerManager.initedOfferProviders)
    }

    override fun onVideoAvailable(opc: OfferProviderBaseController, available: Boolean) {
        // nothing
    }

    override fun onContentReady(opc: OfferProviderBaseController) {
        Timber.d("provider(" + opc.prettyName + ") send onContentReady")
        offerwallsComponent.update(offerManager.initedOfferProviders)
    }

}
