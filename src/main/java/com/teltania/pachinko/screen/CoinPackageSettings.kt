/*
 * Builds a six-tier coin package from one base value and sends it to the device; with coinValue 10
 * the tiers are 10, 50, 100, 200, 500, 1000.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.CoinPackageConfig
import com.teltania.pachinko.data.SerialDeviceManager

/**
 * コイン数×1/5/10/20/50/100 のパッケージを作り、
 * これをデバイスに送信する。失敗は無視する。
 */
internal suspend fun sendCoinPackage(
  manager: SerialDeviceManager,
  coinValue: Int,
) {
  runCatching {
    val pkg = CoinPackageConfig(
      coinValue,
      coinValue * 5,
      coinValue * 10,
      coinValue * 20,
      coinValue * 50,
      coinValue * 100,
    )
    manager.sendSetCoinPackage(pkg)
  }
}
