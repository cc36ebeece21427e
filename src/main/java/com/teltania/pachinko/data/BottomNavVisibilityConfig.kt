/*
 * Holds four tab-visibility flags, each true by default, and checks whether any tab stays visible.
 */
package com.teltania.pachinko.data

data class BottomNavVisibilityConfig(
    val showPurchase: Boolean = true,
    val showWithdraw: Boolean = true,
    val showVerification: Boolean = true,
    val showDeposit: Boolean = true
) {
    /**
     * False only when all four flags are false.
     */
    fun hasAnyVisibleTab(): Boolean {
        return showPurchase || showWithdraw || showVerification || showDeposit
    }
}
