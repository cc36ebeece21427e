/*
 * One day's total coin payout, keyed by a yyyy-MM-dd date string.
 */
package com.teltania.pachinko.data

data class CoinPayoutDailyRecord(
    val date: String, // yyyy-MM-dd
    val totalCoins: Int
)
