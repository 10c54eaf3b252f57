package com.ixritec.common.util.models

/** count: the number of tasks one cashback needs. */
data class CashbackConfig(
    var count: Int = 0,
)
