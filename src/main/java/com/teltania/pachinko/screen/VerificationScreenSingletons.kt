/*
 * Holds the verification screen's fixed composable content as object properties, so each use
 * shares one lambda instance.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object VerificationScreenSingletons {
    val verificationFailedText: @Composable () -> Unit = {
        Text("核销失败")
    }
    val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }
}
