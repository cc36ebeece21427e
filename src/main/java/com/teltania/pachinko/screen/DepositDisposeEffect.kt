/*
 * Cleans up the deposit screen when its effect is disposed: it stops the scanner and, if a deposit
 * was in progress, ends the save session. That work runs in the application-wide coroutine scope,
 * not in one tied to the screen.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.SerialSaveManager
import com.teltania.pachinko.data.SerialScannerManager

import kotlinx.coroutines.launch

internal class DepositDisposeEffect(
    private val phaseRef: MutableState<DepositPhase>,
    private val scannerManager: SerialScannerManager,
    private val saveManager: SerialSaveManager,
) : DisposableEffectResult {
    override fun dispose() {
        // The phase is read here, before launching, so the cleanup uses the phase at disposal even
        // if the state changes later.
        val currentPhase = phaseRef.value
        PachinkoApplication.instance.applicationScope.launch {
            stopScanningAndEndDeposit(scannerManager, currentPhase, saveManager)
        }
    }
}
