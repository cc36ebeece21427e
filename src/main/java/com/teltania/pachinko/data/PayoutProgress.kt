/*
 * Tracks one coin payout. For example, 10 total coins with 3 remaining gives 7 dispensed.
 */
package com.teltania.pachinko.data

data class PayoutProgress(
    /** 本次出币目标金额（分） */
    val amountFen: Int,
    /** 初始总枚数 */
    val totalCoins: Int,
    /** 当前剩余枚数 */
    val remainingCoins: Int
) {
    /** 已出枚数 */
    val dispensedCoins: Int get() = totalCoins - remainingCoins

    /** 出币是否完成（remainingCoins == 0） */
    val isDispenseComplete: Boolean get() = remainingCoins == 0
}
