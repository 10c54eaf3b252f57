/*
 * Stores a GDPR lookup and a provider-to-display-name map, then pushes the names into the shared
 * manager's controllers; reading either property before init throws.
 */
package me.gld4.offerwalls

import me.gld4.offerwalls.common.OfferProvider
import me.gld4.offerwalls.common.OfferProviderManager

object ModuleInitObject {
    lateinit var getGdpr: () -> Boolean
        private set
    lateinit var offerwallsNameMap: Map<OfferProvider, String>
        private set

    fun init(getGdpr: () -> Boolean,
             offerwallsNameMap: Map<OfferProvider, String>
    ) {
        this.getGdpr = getGdpr
        this.offerwallsNameMap = offerwallsNameMap

        OfferProviderManager.instance?.initPrettyNames()
    }
}
