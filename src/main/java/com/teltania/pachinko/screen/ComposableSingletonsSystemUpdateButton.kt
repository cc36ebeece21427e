package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the system update button and its dialogs.
object SystemUpdateButtonSingletons {

    internal val `lambda$_1946256547`: @Composable RowScope.() -> Unit = {
        Text("系统升级")
    }

    /**
     * Same text as the row-scoped label, but with no receiver, so it fits slots typed as () ->
     * Unit.
     */
    internal val `lambda$_831637374`: @Composable () -> Unit = {
        Text("系统升级")
    }

    internal val `lambda$_358118431`: @Composable () -> Unit = {
        Text("升级到最新版本。")
    }

    /**
     * Button labels for "yes" and "no".
     */
    internal val `lambda$884878697`: @Composable RowScope.() -> Unit = {
        Text("是")
    }

    internal val `lambda$1831916583`: @Composable RowScope.() -> Unit = {
        Text("否")
    }

    internal val `lambda$_92940295`: @Composable () -> Unit = {
        Text("系统升级")
    }

    // Intentionally renders nothing.
    internal val `lambda$766376317`: @Composable () -> Unit = {
    }

    internal val `lambda$_602696715`: @Composable () -> Unit = {
        Text("系统更新")
    }

    internal val `lambda$389297783`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
