/*
 * Bonus-code result; every field defaults, so Gson keeps the defaults for absent keys.
 */
package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse

data class BonusCodeUseResponseDto(
    var successMessage: String? = null,
    var hasAvailableBonus: Boolean = true,
    var balance: Long = 0,
    var secondaryBalance: Long? = null,
) : BaseResponse()
