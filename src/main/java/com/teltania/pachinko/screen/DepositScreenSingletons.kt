/*
 * Holds one instance of each slot lambda, created when the object is first used, so callers pass
 * the same lambda object on every recomposition. Receiver types match the slots they fill:
 * AnimatedVisibility content or button content.
 */
package com.teltania.pachinko.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the deposit screen.
object DepositScreenSingletons {

    /**
     * The AnimatedVisibilityScope receiver exists only to match AnimatedVisibility's content type,
     * and the body never uses it.
     */
    internal val scanningViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ScanningView()
    }

    internal val loggingInViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        LoggingInView()
    }

    internal val closingViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ClosingView()
    }

    internal val rescanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("重新扫码", fontSize = 16.sp)
    }

    internal val backHomeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("返回主页", fontSize = 16.sp)
    }
}
