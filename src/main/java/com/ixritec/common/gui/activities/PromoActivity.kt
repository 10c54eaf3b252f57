/*
 * Shows one promo offer passed in as intent extras and opens its link when the user starts it.
 * getPromoOfferIntent packs an OfferData into extras under private keys. onCreate reads them back
 * with the same keys before filling the views. On click, the tracking id is saved to
 * UserPreferences. The url is then opened either as given or, when the offer is not a direct link,
 * after Network.getDirectLink resolves it. openUrl reports the click metric and launches the
 * viewer.
 */
package com.ixritec.common.gui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ixritec.common.R
import com.ixritec.common.gui.base.BaseActivity
import com.ixritec.common.network.Network
import com.ixritec.common.network.models.OfferData
import com.ixritec.common.util.IxriTecUtil
import com.ixritec.common.util.preferences.UserPreferences
import com.squareup.picasso.Picasso
import timber.log.Timber

class PromoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title: String? = intent.getStringExtra(OFFER_TITLE_KEY)
        // A value of -1 marks an absent tracking id. directLink defaults to true, so an intent
        // without that extra opens the url as it is.
        val trackingId: Int = intent.getIntExtra(OFFER_TRACKING_ID, -1)
        val description: String? = intent.getStringExtra(OFFER_DESCRIPTION_KEY)
        val disclaimer: String? = intent.getStringExtra(OFFER_DISCLAIMER_KEY)
        val award: String? = intent.getStringExtra(OFFER_AWARD_KEY)
        val url: String? = intent.getStringExtra(OFFER_URL_KEY)
        val iconUrl: String? = intent.getStringExtra(OFFER_ICON_URL_KEY)
        val directLink: Boolean = intent.getBooleanExtra(OFFER_DIRECT_LINK_KEY, true)

        setContentView(R.layout.promo_offer)

        findViewById<TextView>(R.id.title_tv).text = title
        findViewById<TextView>(R.id.description).text = description
        findViewById<TextView>(R.id.disclaimer).text = disclaimer
        findViewById<TextView>(R.id.award).text = award
        // Errors thrown while loading the image are only logged, so the text content still shows
        // without a logo.
        try {
            Picasso.get().load(iconUrl).into(findViewById<ImageView>(R.id.logo))
        } catch (e: Exception) {
            Timber.e(e, "error while loading image with Picasso")
        }

        findViewById<ImageButton>(R.id.cancelBtn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.startOffer).setOnClickListener {
            Timber.i("click offer $url")
            // Both branches overwrite the stored id. A click on an offer without an id therefore
            // stores -1 rather than keeping the previous offer's id.
            if (trackingId != -1) {
                UserPreferences.promoOfferTrackingId.putInt(trackingId)
            } else {
                UserPreferences.promoOfferTrackingId.putInt(-1)
            }
            // finish() follows the doAsync call rather than waiting for the resolved link. openUrl
            // is called only with a non-null result, so a null from getDirectLink opens nothing. A
            // missing url extra makes url!! throw in either branch.
            if (!directLink) {
                doAsync {
                    val resolvedLink = Network.getDirectLink(url!!)
                    if (resolvedLink != null) {
                        doOnUi {
                            openUrl(resolvedLink)
                        }
                    }
                }
                finish()
            } else {
                openUrl(url!!)
            }
        }
    }

    /**
     * Finishes once the viewer has started, so this screen is gone afterwards. The metric is
     * reported even if starting the viewer then throws. A failure shows the support error dialog
     * instead, on this screen.
     */
    fun openUrl(url: String) {
        try {
            val openUrlIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url))
            IxriTecUtil.reportEventMetric("promo_offer_click")
            startActivity(openUrlIntent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            Timber.e(e, "error while opening url")
            IxriTecUtil.showErrorSupportDialog(this,
                msg = IxriTecUtil.getErrorMessage(this, null, true))
        }
    }

    companion object {
        fun getPromoOfferIntent(context: Context?, data: OfferData): Intent {
            return Intent(context, PromoActivity::class.java).apply {
                // NO_HISTORY keeps this screen out of the back stack once the user leaves it, so
                // Back from the opened link does not return here.
                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                putExtra(OFFER_TITLE_KEY, data.title)
                putExtra(OFFER_DESCRIPTION_KEY, data.description)
                putExtra(OFFER_DISCLAIMER_KEY, data.disclaimer)
                putExtra(OFFER_AWARD_KEY, data.paymentText)
                putExtra(OFFER_URL_KEY, data.url)
                putExtra(OFFER_ICON_URL_KEY, data.iconUrl)
                putExtra(OFFER_DIRECT_LINK_KEY, data.directLink)
                putExtra(OFFER_TRACKING_ID, data.trackingId)
            }
        }

        /**
         * onCreate and getPromoOfferIntent share these keys. The award text travels under
         * "payment" because it is filled from paymentText.
         */
        private const val OFFER_TITLE_KEY = "title"
        private const val OFFER_TRACKING_ID = "trackingId"
        private const val OFFER_DESCRIPTION_KEY = "description"
        private const val OFFER_DISCLAIMER_KEY = "disclaimer"
        private const val OFFER_AWARD_KEY = "payment"
        private const val OFFER_URL_KEY = "url"
        private const val OFFER_ICON_URL_KEY = "iconUrl"
        private const val OFFER_DIRECT_LINK_KEY = "directLink"
    }
}
