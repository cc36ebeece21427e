/*
 * Keeps setup button labels in one object, so every caller shares the same lambda instances.
 */
package com.teltania.pachinko.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 图案锁设置页按钮的文字内容。
 */
object PatternLockSetupScreenSingletons {
    /**
     * The RowScope receiver fits a Material3 Button content slot.
     */
    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("清除")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text("返回上一步")
    }
}
