package com.ixritec.common.network.models.profile

/**
 * EMPTY: no code (a transfer, or a payout not received yet); GIVEN: a code is assigned and can be
 * got; TAKEN: the code is shown and waits for confirmation; ACTIVATED: confirmed; EXPIRED: taken
 * but not confirmed in time.
 */
enum class GiftCodeStatusDto {
    EMPTY, GIVEN, TAKEN, ACTIVATED, EXPIRED
}
