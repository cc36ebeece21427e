/*
 * Sends the end-save command and discards any failure it throws.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.SerialSaveManager

internal suspend fun endDepositSave(manager: SerialSaveManager) {
    runCatching { manager.sendEndSaveD606() }
}
