package com.teltania.pachinko.screen

import com.teltania.pachinko.data.SerialScannerManager

@Suppress("SpellCheckingInspection")
internal suspend fun stopScanner(scanner: SerialScannerManager) {
    scanner.stop()
}
