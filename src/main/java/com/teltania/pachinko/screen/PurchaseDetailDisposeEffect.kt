/*
 * Stops the serial scanner when the purchase detail screen is disposed, launching the suspend stop
 * in the given scope.
 */
package com.teltania.pachinko.screen

import kotlinx.coroutines.launch

/**
 * 详情页离开时确保停止扫码。
 */
internal class PurchaseDetailDisposeEffect(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val scanner: com.teltania.pachinko.data.SerialScannerManager,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so stop() runs asynchronously and may finish after disposal.
        scope.launch { scanner.stop() }
    }
}
