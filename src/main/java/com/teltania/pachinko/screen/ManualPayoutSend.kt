/*
 * Records a pending manual-out transaction, then starts a direct payout tied to its id, reporting
 * the outcome through Compose state owned by the caller. An exception from either call is caught
 * and shown as an error message, and isSending is cleared on both paths.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialPayoutManager
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus

/**
 * Records a manual payout transaction and starts the direct payout for it.
 */
internal suspend fun manualPayoutSend(
    quantity: Int,
    payoutManager: SerialPayoutManager,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    runCatching {
        val recordId = TransactionRepository.create(
            TransactionRecord(
                category     = TxCategory.MANUAL_OUT,
                totalBalls   = quantity,
                deviceStatus = TxDeviceStatus.PENDING,
                apiStatus    = TxApiStatus.SKIPPED,
            )
        )
        // This runs only after the record exists, so a failed create starts no payout.
        payoutManager.startDirectPayout(quantity, recordId, false)
        isError.value = false
        resultMessage.value = "D102 已发送，等待出珠完成…"
    }.onFailure { e ->
        isError.value = true
        // Falls back to "unknown" when the exception carries no message.
        resultMessage.value = "发送失败: ${e.message ?: "unknown"}"
    }
    isSending.value = false
}
