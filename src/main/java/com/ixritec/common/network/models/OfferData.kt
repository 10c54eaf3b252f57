package com.ixritec.common.network.models

/**
 * A promo offer for PromoActivity. With directLink false, url is resolved through the server
 * (Network.getDirectLink) before it is opened.
 */
data class OfferData(
    var title: String? = null,
    var description: String? = null,
    var disclaimer: String? = null,
    var paymentText: String? = null,
    var url: String? = null,
    var iconUrl: String? = null,
    var directLink: Boolean = true,
    var trackingId: Int = -1,
)
