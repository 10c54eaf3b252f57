package me.gld4.offerwalls.common

/**
 * The offerwall providers OfferProviderManager holds a controller for. The names are the keys of
 * the credential map the profile sends, so valueOf(name) finds the controller.
 */
enum class OfferProvider {
    TAPJOY,
    ADGEM,
    ADGATE,
    AYET,
    FYBER,
    POLLFISH,
    TAPRESEARCH,
    UNITYADS,
    INBRAIN,
    PRIVONOR
}
