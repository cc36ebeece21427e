/*
 * Supplies the exit button label as one reusable RowScope lambda with a fixed dark text color and
 * 13 sp size, matching a button's content slot.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the splash screen.
object SplashScreenSingletons {

    internal val exitAppButtonLabel: @Composable RowScope.() -> Unit = {
        Text("退出应用", color = Color(0xFF263238), fontSize = 13.sp)
    }
}
