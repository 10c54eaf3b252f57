package com.ixritec.common.network.models.withdrawal

import com.ixritec.common.network.models.base.BaseResponse

/**
 * The user's withdrawals, newest first (after a create, the new one alone). next is the "before"
 * of the following page, null at the end; balance is the user's balance in hundredths.
 */
data class WithdrawalResponseDto(
    var data: List<WithdrawalDto>? = null,
    var next: Int? = null,
    var balance: Long? = null,
) : BaseResponse()
