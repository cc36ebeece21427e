/*
 * Holds the withdraw screen's fixed composable content as object properties, so each use shares
 * one lambda instance: three view blocks and a rescan button label.
 */
package com.teltania.pachinko.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object WithdrawScreenSingletons {
    /**
     * The AnimatedVisibilityScope receiver lets these blocks serve directly as AnimatedVisibility
     * content.
     */
    val scanningViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ScanningView()
    }
    val loggingInViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        LoggingInView()
    }
    val apiRequestingViewContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ApiRequestingView()
    }
    val rescanButtonLabel: @Composable RowScope.() -> Unit = {
        Text("重新扫码", fontSize = 16.sp)
    }
}
