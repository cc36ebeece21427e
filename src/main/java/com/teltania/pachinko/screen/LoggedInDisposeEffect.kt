/*
 * On disposal, reports logged-out by calling the callback with false.
 */
package com.teltania.pachinko.screen

import androidx.compose.runtime.DisposableEffectResult

class LoggedInDisposeEffect(
    private val onLoggedIn: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onLoggedIn(false)
    }
}
