package com.ixritec.common.network.models.withdrawal

/** Why a withdrawal is NOT_READY; Bindings gives each one its message. */
enum class NotReadyReasonDto {
    IP_BANNED, ACCOUNT_BANNED, GAME_NAME_BANNED, FRAUD_ALERT,
    INVALID_PAYSYSTEM, WITHDRAWAL_LIMIT_EXCEPTION, GAME_UID_NOT_DEFINED
}
