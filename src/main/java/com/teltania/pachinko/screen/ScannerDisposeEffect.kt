/*
 * Adapts scanner shutdown to Compose's DisposableEffectResult, holding the scope and the manager
 * the shutdown needs.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult
import com.teltania.pachinko.data.SerialScannerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ScannerDisposeEffect(
    private val scope: CoroutineScope,
    private val manager: SerialScannerManager
) : DisposableEffectResult {
    // Stops the scanner when the effect leaves the composition.
    override fun dispose() {
        // dispose() cannot suspend, so the stop is launched and dispose() returns before it
        // finishes; the stop runs only while scope is active.
        scope.launch { manager.stop() }
    }
}
