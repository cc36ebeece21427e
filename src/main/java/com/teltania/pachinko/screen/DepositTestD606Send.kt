/*
 * Sends D606 through the save manager and writes the outcome into Compose state. Success marks the
 * session closed and reports that a result is awaited. Failure sets the error but leaves the
 * session flag unchanged.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState

import com.teltania.pachinko.data.SerialSaveManager

internal suspend fun sendD606Deposit(
    saveManager: SerialSaveManager,
    hasOpenedSession: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    runCatching {
        saveManager.sendEndSaveD606()
    }.onSuccess {
        hasOpenedSession.value = false
        isError.value = false
        resultMessage.value = "D606 已发送，等待结果…"
    }.onFailure { t ->
        isError.value = true
        resultMessage.value = "D606 发送失败: ${t.message ?: "unknown"}"
    }
    isSending.value = false
}
