/*
 * Defines four main-screen tabs, each pairing a display title with a filled Material icon:
 * purchase, member withdraw, platform verification and member deposit.
 */
package com.teltania.pachinko

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(
    val title: String,
    val icon: ImageVector,
) {
    Purchase("购珠", Icons.Filled.ShoppingCart),
    Withdraw("会员取珠", Icons.Filled.Payments),
    Verification("平台核销", Icons.Filled.QrCodeScanner),
    Deposit("会员存珠", Icons.Filled.Savings),
}
