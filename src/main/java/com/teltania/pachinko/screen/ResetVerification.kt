/*
 * Returns the verification flow to platform selection by stopping the scanner, clearing the chosen
 * platform and resetting the phase.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.SerialScannerManager

@Suppress("SpellCheckingInspection")
internal suspend fun resetVerification(
    scanner: SerialScannerManager,
    selectedPlatform: MutableState<Platform?>,
    phase: MutableState<VPhase>
) {
    scanner.stop()
    selectedPlatform.value = null
    phase.value = VPhase.SELECT_PLATFORM
}
