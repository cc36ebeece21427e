/*
 * Sends the pause-payout command and mirrors the outcome into caller-owned Compose state. A failed
 * send leaves the pause flag as it was and shows the error text, or "unknown" if there is none.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialPayoutManager

internal suspend fun pausePayoutTest(
    payoutManager: SerialPayoutManager,
    isPaused: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>
) {
    runCatching { payoutManager.sendPausePayout() }
        .onSuccess {
            isPaused.value = true
            isError.value = false
            resultMessage.value = "D10C 暂停 已发送"
        }
        .onFailure { error ->
            isError.value = true
            resultMessage.value = "D10C 发送失败: ${error.message ?: "unknown"}"
        }
    // Cleared after either outcome, so sending can resume.
    isSending.value = false
}
