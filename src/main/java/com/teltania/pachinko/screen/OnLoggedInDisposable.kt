/*
 * Reports the logged-in flag as false through the callback when the Compose effect holding this
 * result is disposed.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult

internal class OnLoggedInDisposable(
    private val onLoggedIn: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onLoggedIn(false)
    }
}
