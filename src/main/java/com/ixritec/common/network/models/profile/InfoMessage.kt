/*
 * Holds a message whose text, button label and url may be null; only id is required.
 */
package com.ixritec.common.network.models.profile

data class InfoMessage (
        var text: String?,
        var button: String?,
        var url: String?,
        var id: String
)
