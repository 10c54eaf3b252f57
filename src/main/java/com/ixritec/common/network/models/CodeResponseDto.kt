package com.ixritec.common.network.models

import com.ixritec.common.network.models.base.BaseResponse
import com.ixritec.common.network.models.withdrawal.WithdrawalDto

/** Answer of withdrawals/v2/{id}/take and /activate: the gift code (once taken) and the updated withdrawal. */
data class CodeResponseDto(
    var code: String? = null,
    var withdrawal: WithdrawalDto? = null,
) : BaseResponse()
