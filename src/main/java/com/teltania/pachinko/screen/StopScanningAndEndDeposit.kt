/*
 * Ends a deposit session: stops scanning, closes the save only while depositing, then clears the
 * deposit state.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.SerialSaveManager
import com.teltania.pachinko.data.SerialScannerManager

internal suspend fun stopScanningAndEndDeposit(
    scannerManager: SerialScannerManager,
    currentPhase: DepositPhase,
    saveManager: SerialSaveManager,
) {
    scannerManager.stop()
    // Only DEPOSITING sends end-save; because endDepositSave swallows failures, the clearing below
    // still runs.
    if (currentPhase == DepositPhase.DEPOSITING) endDepositSave(saveManager)
    saveManager.clearDepositState()
}
