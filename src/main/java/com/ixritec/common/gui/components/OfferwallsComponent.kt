/*
 * Shows a dialog listing offerwall providers and opens the one the user picks. attach stores the
 * activity and whether the dialog was showing before the activity was recreated. update then
 * redraws the dialog with new providers only if it is visible or that restore is pending.
 * setProviders must run before showOfferWallChooseDialog, because providers is lateinit. The
 * dialog is built once and reused, with its data and click listener replaced on each show.
 */
package com.ixritec.common.gui.components

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.ixritec.common.R
import com.ixritec.common.gui.adapters.OfferwallAdapter
import com.ixritec.common.gui.base.BaseComponent
import com.ixritec.common.gui.util.OffersDialog
import com.ixritec.common.util.asString
import com.ixritec.common.util.toast
import com.ixritec.common.util.IxriTecUtil

import me.gld4.offerwalls.common.base.OfferProviderBaseController

import timber.log.Timber

class OfferwallsComponent : BaseComponent() {
    private var activity: Activity? = null

    /**
     * Throws before attach and after detach, because the activity is null then.
     */
    private val context: Context get() = activity!!

    private lateinit var offersDialog: OffersDialog
    /**
     * Returns false until the dialog has first been built.
     */
    fun isShowing(): Boolean = ::offersDialog.isInitialized && offersDialog.isShowing
    private lateinit var providers: List<OfferProviderBaseController>
    /**
     * Restored from saved state so that the first update after recreation brings the dialog back;
     * each show clears it.
     */
    private var requireShowDialogAfterChange: Boolean = false

    override fun attach(activity: Activity, view: View, savedInstanceState: Bundle?) {
        this.activity = activity
        savedInstanceState?.run {
            requireShowDialogAfterChange = getBoolean("offerwallDialogShowing", false)
        }
    }

    override fun detach() {
        activity = null
        if (isShowing()) offersDialog.dismiss()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        bundle.putBoolean("offerwallDialogShowing", isShowing())
        super.onSaveInstanceState(bundle)
    }

    /**
     * Uses runOnUiThread so callers may run on any thread, and passes false so a redraw is not
     * counted as a user opening. If the activity is null, the providers are still stored but
     * nothing is shown.
     */
    fun update(providers: List<OfferProviderBaseController>) {
        Timber.d("start updating dialog")
        if (isShowing() || requireShowDialogAfterChange) {
            setProviders(providers)
            activity?.runOnUiThread { showOfferWallChooseDialog(false) }
        }
    }

    /**
     * A provider's own intent is preferred, with its showOfferWall as the fallback. The metric
     * becomes "show_offers_<name>", or gets an "_error" suffix with a toast if the provider is not
     * initialized.
     */
    private fun showOfferWall(offersProvider: OfferProviderBaseController) {
        val intent = offersProvider.getOfferWallIntent(activity)
        if (offersProvider.isInitialized) {
            if (intent != null) {
                context.startActivity(intent)
            } else {
                offersProvider.showOfferWall(activity!!)
            }
            IxriTecUtil.reportEventMetric("show_offers_${offersProvider.name}")
        } else {
            IxriTecUtil.reportEventMetric("show_offers_${offersProvider.name}_error")
            context.toast(R.string.event_offer_not_initialized)
        }
    }

    fun setProviders(providers: List<OfferProviderBaseController>) {
        this.providers = providers
        Timber.d("finish setting providers:\n${providers.map { it.prettyName }}")
    }

    /**
     * Throws UninitializedPropertyAccessException if setProviders was never called. Each row's
     * availability is read at show time.
     */
    fun showOfferWallChooseDialog(sendEvent: Boolean = true) {
        Timber.d("start showing dialog with ${providers.size} providers")
        // The click listener works on the list as it was when the dialog was shown
        val providers = this.providers
        val data = mutableListOf<OfferwallAdapter.OfferwallData>()
        for (i in 0 until providers.size) {
            data.add(OfferwallAdapter.OfferwallData(providers[i].prettyName, providers[i].isOfferwallAvailable()))
        }
        // Built with the context current at the first call, and reused on later calls.
        if (!::offersDialog.isInitialized) {
            offersDialog = OffersDialog.Builder()
                .setTitle(R.string.choose_offer_wall.asString())
                .canceledOnTouchOutside(true)
                .build(context)
        }
        offersDialog.apply {
            // Clicks on an index past the snapshot or on an unavailable provider show the
            // loading-error toast instead. The dialog is dismissed in both cases.
            setOnItemClickListener(object : OffersDialog.OnItemClickListener {
                override fun onClick(which: Int) {
                    if (which < providers.size && providers[which].isOfferwallAvailable()) {
                        showOfferWall(providers[which])
                    } else Toast.makeText(this@OfferwallsComponent.context, R.string.offers_loading_error, Toast.LENGTH_LONG).show()
                    offersDialog.dismiss()
                }
            })
            setData(data)
            show()
        }
        requireShowDialogAfterChange = false
        if (sendEvent) IxriTecUtil.reportEventMetric("show_offerwalls")
    }
}
