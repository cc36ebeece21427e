/*
 * Supplies fixed labels and dialog texts for the upgrade button as single lambda instances.
 * RowScope lambdas fit button content slots, and plain ones fit title or text slots.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the system update button and its dialogs.
object SystemUpdateButtonSingletons {

    internal val systemUpgradeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("系统升级")
    }

    /**
     * This has the same text as systemUpgradeButtonLabel but no RowScope receiver, so it fits
     * slots typed as plain composables, such as a dialog title.
     */
    internal val systemUpgradeTitle: @Composable () -> Unit = {
        Text("系统升级")
    }

    internal val upgradeToLatestText: @Composable () -> Unit = {
        Text("升级到最新版本。")
    }

    internal val yesButtonLabel: @Composable RowScope.() -> Unit = {
        Text("是")
    }

    internal val noButtonLabel: @Composable RowScope.() -> Unit = {
        Text("否")
    }

    internal val systemUpgradeText: @Composable () -> Unit = {
        Text("系统升级")
    }

    // Intentionally renders nothing.
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val systemUpdateTitle: @Composable () -> Unit = {
        Text("系统更新")
    }

    /**
     * This RowScope label fits a button slot, like yesButtonLabel and noButtonLabel.
     */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
