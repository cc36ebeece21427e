/*
 * Sends D601 through the save manager and writes the outcome into shared Compose state. Success
 * marks the session open and clears the error. Failure marks it closed and stores the exception
 * message.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState

import com.teltania.pachinko.data.SerialSaveManager

internal suspend fun sendD601Deposit(
    saveManager: SerialSaveManager,
    hasOpenedSession: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    isSending: MutableState<Boolean>,
) {
    runCatching {
        saveManager.sendOpenSaveD601()
    }.onSuccess {
        hasOpenedSession.value = true
        isError.value = false
        resultMessage.value = "D601 已发送"
    }.onFailure { t ->
        hasOpenedSession.value = false
        isError.value = true
        resultMessage.value = "D601 发送失败: ${t.message ?: "unknown"}"
    }
    // Cleared whichever way the send ends, so the caller can send again.
    isSending.value = false
}
