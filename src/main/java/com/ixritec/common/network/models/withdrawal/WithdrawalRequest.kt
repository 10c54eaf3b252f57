package com.ixritec.common.network.models.withdrawal

/**
 * Body of POST withdrawals/v2. A null paymentInCurrency asks for the pay system's minimum; a null
 * account uses the user's game name.
 */
data class WithdrawalRequest(
    val paySystemId: Long,
    val account: String? = null,
    val paymentInCurrency: Int? = null,
)
