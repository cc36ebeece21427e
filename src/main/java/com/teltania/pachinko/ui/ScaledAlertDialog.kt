package com.teltania.pachinko.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.DialogProperties

/**
 * material3 [AlertDialog]，内容沿用 [ProvideDesignScale] 的缩放。
 * 弹窗是独立窗口，会把 LocalDensity 重置为窗口自身的值，因此在各内容槽内重新注入外层密度。
 */
@Composable
fun ScaledAlertDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    val density = LocalDensity.current
    val scaled: (@Composable () -> Unit) -> @Composable () -> Unit = { slot ->
        { CompositionLocalProvider(LocalDensity provides density, content = slot) }
    }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = scaled(confirmButton),
        dismissButton = dismissButton?.let(scaled),
        title = scaled(title),
        text = scaled(text),
        properties = properties,
    )
}
