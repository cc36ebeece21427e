/*
 * Sends the continue-payout command and mirrors the outcome into caller-owned Compose state. A
 * failed send leaves the pause flag as it was and falls back to "unknown" when the error has no
 * message.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialPayoutManager

internal suspend fun continuePayoutTest(
    payoutManager: SerialPayoutManager,
    isPaused: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>
) {
    runCatching { payoutManager.sendContinuePayout() }
        .onSuccess {
            isPaused.value = false
            isError.value = false
            resultMessage.value = "D10C 继续 已发送"
        }
        .onFailure { error ->
            isError.value = true
            resultMessage.value = "D10C 发送失败: ${error.message ?: "unknown"}"
        }
    // Cleared after either outcome, so the caller can send again.
    isSending.value = false
}
