/*
 * Cleanup run when the scanner effect is disposed: it stops the scanner and unlocks the UI.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult
import com.teltania.pachinko.data.SerialScannerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("SpellCheckingInspection")
internal class ScannerDisposableEffect(
    private val scope: CoroutineScope,
    private val onLockUi: (Boolean) -> Unit,
    private val scanner: SerialScannerManager
) : DisposableEffectResult {
    override fun dispose() {
        // dispose cannot suspend, so stop is launched on scope, and onLockUi runs without waiting
        // for it.
        scope.launch { scanner.stop() }
        onLockUi(false)
    }
}
