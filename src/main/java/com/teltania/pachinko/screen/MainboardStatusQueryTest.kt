/*
 * Sends the mainboard status query and records in Compose state whether a payout transaction stays
 * prepared. Success shows the unique code in the message. Failure clears the prepared flag and
 * ends the payout transaction on the manager.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialPayoutManager

internal suspend fun mainboardStatusQueryTest(
    payoutManager: SerialPayoutManager,
    hasPreparedTransaction: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    uniqueCode: ByteArray,
    isSending: MutableState<Boolean>
) {
    runCatching { payoutManager.sendMainboardStatusQuery() }
        .onSuccess {
            hasPreparedTransaction.value = true
            isError.value = false
            resultMessage.value = "D101 已发送, Unique=${uniqueCode.toHexString()}"
        }
        .onFailure { error ->
            // Drop the prepared transaction when the query could not be sent
            hasPreparedTransaction.value = false
            payoutManager.endPayoutTransaction()
            isError.value = true
            resultMessage.value = "D101 发送失败: ${error.message ?: "unknown"}"
        }
    // Cleared on both paths so the send control is released.
    isSending.value = false
}
