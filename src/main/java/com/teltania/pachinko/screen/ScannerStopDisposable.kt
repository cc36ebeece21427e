/*
 * Stops the serial scanner manager when its Compose effect is disposed, launching the stop in the
 * given scope so dispose returns without waiting.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult

import com.teltania.pachinko.data.SerialScannerManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScannerStopDisposable(
    private val scope: CoroutineScope,
    private val manager: SerialScannerManager
) : DisposableEffectResult {
    override fun dispose() {
        scope.launch {
            manager.stop()
        }
    }
}
