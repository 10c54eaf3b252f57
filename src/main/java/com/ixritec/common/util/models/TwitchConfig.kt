/*
 * Holds two nullable strings; isNotEmpty is true only when both are set.
 */
package com.ixritec.common.util.models

data class TwitchConfig(
    var request: String? = null,

    var clientId: String? = null

) {
    fun isNotEmpty(): Boolean {
        return request != null && clientId != null
    }
}
