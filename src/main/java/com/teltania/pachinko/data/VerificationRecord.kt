/*
 * Immutable result of one voucher check; by default it gets a random UUID id and a creation time
 * in epoch milliseconds, which formattedTime renders for display.
 */
package com.teltania.pachinko.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 单次验券的结果记录。
 * - createdAt 用于 7 天过期判断
 */
data class VerificationRecord(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val platformName: String,
    val channel: String,
    val orderId: String,
    val voucherCodeMasked: String,
    val pinball: Int = 0,
    val status: VrStatus,
    val errorMsg: String? = null
) {
    fun formattedTime(): String {
        // A new formatter is built on each call rather than shared, and the pattern has no year.
        val sdf = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(createdAt))
    }
}
