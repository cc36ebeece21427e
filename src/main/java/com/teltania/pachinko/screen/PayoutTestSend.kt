/*
 * Sends a test payout with wait = false and creates no transaction record, reporting success or
 * the caught exception's message through state owned by the caller.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialPayoutManager

/**
 * Sends a test payout command and reports the outcome.
 */
internal suspend fun payoutTestSend(
    payoutManager: SerialPayoutManager,
    quantity: Int,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    runCatching { payoutManager.sendPayout(quantity, wait = false) }
        .onSuccess {
            isError.value       = false
            resultMessage.value = "D102 已发送"
        }
        .onFailure { e ->
            isError.value       = true
            resultMessage.value = "发送失败: ${e.message ?: "unknown"}"
        }
    // This runs after either branch, so the sending flag is always released.
    isSending.value = false
}
