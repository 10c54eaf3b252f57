/*
 * Describes a chest prize; both fields may be absent and default to null.
 */
package com.ixritec.common.network.models.chest

import com.ixritec.common.network.models.base.BaseResponse

data class ChestPrizeDto(
        var name: String? = null,
        var payment: Long? = null
) : BaseResponse()
