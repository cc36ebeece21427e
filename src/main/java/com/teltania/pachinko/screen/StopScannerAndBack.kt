/*
 * Suspends until the scanner stops, then calls onBack; if stop() throws, onBack is skipped.
 */
package com.teltania.pachinko.screen

/**
 * 停止扫码后执行返回回调。
 */
internal suspend fun stopScannerAndBack(
    scanner: com.teltania.pachinko.data.SerialScannerManager,
    onBack: () -> Unit,
) {
    scanner.stop()
    onBack()
}
