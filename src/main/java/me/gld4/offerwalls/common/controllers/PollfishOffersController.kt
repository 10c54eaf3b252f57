/*
 * Drives the Pollfish survey SDK as an offerwall-only provider. init reads "apiKey" and an
 * optional "paymentRate" from the credentials, builds SDK parameters with three listeners, starts
 * the SDK hidden and reports success straight away. Availability is not known at init: it follows
 * the listeners, turning on when a survey is received and off when none is available or one is
 * completed. Showing the offerwall only reveals the SDK's panel, and pause hides it again.
 */
package me.gld4.offerwalls.common.controllers

import android.app.Activity
import android.content.Intent

import com.pollfish.classes.SurveyInfo
import com.pollfish.interfaces.PollfishCompletedSurveyListener
import com.pollfish.interfaces.PollfishReceivedSurveyListener
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener
import com.pollfish.main.PollFish

import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.base.OfferProviderBaseController

import timber.log.Timber

class PollfishOffersController : OfferProviderBaseController() {

    /**
     * Written only by the SDK listeners, so it stays false until a survey is received.
     */
    private var offerwallAvailable = false
    override val offerwallKind: OfferProvider = OfferProvider.POLLFISH

    override fun isOfferwallSupported(): Boolean {
        return true
    }

    override fun isVideoSupported(): Boolean {
        return false
    }

    override fun isVideoAvailable(): Boolean {
        return false
    }

    override fun isOfferwallAvailable(): Boolean {
        return this.offerwallAvailable
    }

    private var price: Int = 0
    private var paymentRate: Float = 1.0F
    private var apiKey: String? = null
    private var userId: String? = null

    private var builder: PollFish.ParamsBuilder? = null
    override fun isNewCredentials(credentials: Map<String, String>?): Boolean {
        if (apiKey != null) {
            return apiKey != credentials!!["apiKey"]
        }
        return true
    }

    override fun init(context: Activity, userId: String?, credentials: Map<String, String>?) {
        this.apiKey = credentials!!["apiKey"]
        this.userId = userId

        if (credentials.containsKey("paymentRate")) {
            // A null value under the key throws IllegalStateException through error, and text that
            // is not a number throws NumberFormatException.
            this.paymentRate = java.lang.Float.valueOf(credentials["paymentRate"] ?: error(""))
        }

        builder = PollFish.ParamsBuilder(apiKey)
                .requestUUID(userId) // pass user id
                .releaseMode(true)
                .customMode(true)
                .pollfishReceivedSurveyListener(object : PollfishReceivedSurveyListener {
                    override fun onPollfishSurveyReceived(info: SurveyInfo?) {
                        Timber.i("Pollfish survey is received")
                        // Integer arithmetic on the truncated rate: a paymentRate of 250.0 becomes
                        // 250, and 250 / 100 gives 2, while any rate below 100 yields 0.
                        price = 1 * paymentRate.toInt() / 100
                        offerwallAvailable = true
                    }
                })
                .pollfishSurveyNotAvailableListener(object : PollfishSurveyNotAvailableListener {
                    override fun onPollfishSurveyNotAvailable() {
                        Timber.i("Pollfish survey is not available")
                        offerwallAvailable = false
                    }
                })
                .pollfishCompletedSurveyListener(object : PollfishCompletedSurveyListener {
                    override fun onPollfishSurveyCompleted(info: SurveyInfo?) {
                        Timber.i("Pollfish survey is completed")
                        offerwallAvailable = false
                    }
                })
                .build()

        PollFish.initWith(context, builder)
        // Keeps the panel hidden after start, so it appears only when showOfferWall calls show.
        PollFish.hide()
        notifyInitDone(true)
    }

    override fun showVideo(context: Activity?) {

    }

    override fun pause(context: Activity?) {
        super.pause(context)
        PollFish.hide()
    }

    override fun showOfferWall(context: Activity) {
        PollFish.show()
    }

    override fun getOfferWallIntent(context: Activity?): Intent? {
        return null
    }
}
