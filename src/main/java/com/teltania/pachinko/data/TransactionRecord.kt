/*
 * Holds one ball transaction as an immutable record: who it was for, which package and amount were
 * charged, how the backend API call went, and how the device dispensed. Display values are
 * recomputed from the stored fields on every read.
 */
package com.teltania.pachinko.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

data class TransactionRecord(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val category: TxCategory,
    // 会员信息（非会员为 null）
    val memberId: String? = null,
    val memberName: String? = null,
    // 套餐信息
    val packageId: String? = null,
    val packageName: String = "",
    val amountFen: Int = 0,
    val payMethod: TxPayMethod = TxPayMethod.NONE,
    // 后台 API
    val apiOrderId: String? = null,
    val apiOrderNo: String? = null,
    val apiStatus: TxApiStatus = TxApiStatus.PENDING,
    val apiError: String? = null,
    // 设备数据
    val uniqueCodeHex: String = "",
    val snCodeHex: String = "",
    val totalBalls: Int = 0,
    val appliedBalls: Int = 0,
    val remainingBalls: Int = 0,
    // 设备处理结果
    val deviceStatus: TxDeviceStatus = TxDeviceStatus.PENDING,
    val failReason: String? = null,
    // 其他
    val operatorId: String? = null,
    val makeup: Boolean = false
) {
    /**
     * Money is stored as integer fen, so 1250 fen reads as 12.5 yuan.
     */
    val amountYuan: Double get() = amountFen / 100.0

    /**
     * The makeup suffix is added after the when, so any category can carry " (补)".
     */
    val displayName: String get() = when (category) {
        TxCategory.GUEST_BUY -> if (packageName.isNotBlank()) packageName else "购珠 ${totalBalls}颗"
        TxCategory.MEMBER_SAVE -> "会员存珠"
        TxCategory.MEMBER_TAKE -> "会员取珠"
        TxCategory.MANUAL_OUT -> "人工出珠 ${totalBalls}颗"
        TxCategory.VERIFICATION -> "平台核销 ${totalBalls}颗"
    } + if (makeup) " (补)" else ""

    fun formattedTime(): String {
        // A new formatter is built for each call and uses the device locale, and the year is left
        // out.
        val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault())
        return fmt.format(Date(createdAt))
    }
}
