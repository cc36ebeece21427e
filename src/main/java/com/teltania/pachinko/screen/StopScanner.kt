/*
 * Suspending helper that only stops the given scanner.
 */
package com.teltania.pachinko.screen

/** 停止扫码。 */
internal suspend fun stopScanner(scanner: com.teltania.pachinko.data.SerialScannerManager) {
    scanner.stop()
}
