/*
 * Holds the verify screen's return button label as one shared composable lambda.
 */
package com.teltania.pachinko.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 图案锁验证页按钮的文字内容。
 */
object PatternLockVerifyScreenSingletons {
    val returnLabel: @Composable RowScope.() -> Unit = {
        Text("返回")
    }
}
