/*
 * Describes a payment system whose equality and hash depend on id alone, so collections treat
 * entries with the same id as one.
 */
package com.ixritec.common.network.models.profile

class PaySystemDto {
    /**
     * Stays 0 until set, so instances with no id assigned all compare equal.
     */
    var id: Long = 0

    var title: String? = null
    var minPaymentSumInCurrency: Double? = 0.0
    var withdrawalAvailable: Boolean? = null
    var discrete = false
    var gameNameRequired = false
    var meta: PaySystemMetaDto? = null

    override fun toString(): String {
        // Prints, for example, "Card (100.0)"; a null title or sum shows as "null".
        return "$title ($minPaymentSumInCurrency)"
    }

    override fun equals(other: Any?): Boolean {
        // Any argument that is not a PaySystemDto falls back to reference equality, which gives
        // false.
        return if (other is PaySystemDto) other.id == id else super.equals(other)
    }

    // Equality is by id only, so the hash must depend on id only
    override fun hashCode(): Int {
        return id.hashCode()
    }

    data class PaySystemMetaDto(var youtubeTipVideo: String?, var provider: String?)
}
