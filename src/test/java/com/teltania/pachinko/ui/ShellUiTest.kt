/*
 * Tests two shell UI pieces: ProvideDesignScale, which replaces the density so a 360 dp wide
 * design spans the screen width, including inside ScaledAlertDialog, and SerialLogOverlay, which
 * lists logged serial traffic and can be cleared and closed.
 */
package com.teltania.pachinko.ui

import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.data.SerialTrafficLogger
import org.junit.Assert.assertEquals
import org.junit.Test

/** 设计稿缩放、缩放弹窗与串口日志悬浮窗。 */
class ShellUiTest : AppTest() {
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun designScaleFitsA360DpWideDesignToTheScreenAndReachesIntoDialogs() {
        val res = compose.activity.resources
        val base = res.displayMetrics.density
        // Screen width in pixels, for example 800 dp at density 2 gives 1600 px.
        val widthPx = res.configuration.screenWidthDp * base
        var off = 0f
        var on = 0f
        var inDialog = 0f
        compose.activity.setContent {
            ProvideDesignScale(enabled = false) { off = LocalDensity.current.density }
            ProvideDesignScale(enabled = true) {
                on = LocalDensity.current.density
                ScaledAlertDialog(
                    onDismissRequest = {},
                    title = { inDialog = LocalDensity.current.density },
                    text = { Text("缩放弹窗") },
                    confirmButton = {},
                )
            }
        }
        compose.waitForIdle()
        assertEquals(base, off)
        // The scaled density is the pixel width over 360, so 1600 px gives about 4.44; the dialog
        // draws in its own window and must still see this same value.
        assertEquals(widthPx / 360f, on)
        assertEquals(on, inDialog)
    }

    @Test
    fun theSerialLogOverlayListsTheTrafficAndClearsIt() {
        // Logged before the overlay opens, so the overlay must list entries that already exist.
        SerialTrafficLogger.logTx(byteArrayOf(0x12, 0x34, 0x56))
        compose.runOnUiThread { SerialLogOverlay.show(compose.activity) }
        // Each line is the direction, two spaces, then the bytes as space-separated hex.
        compose.waitUntil(5_000) { shows("TX  12 34 56") }
        compose.onNodeWithText("清空").performClick()
        compose.waitUntil(5_000) { !shows("TX  12 34 56") }
        compose.onNodeWithText("关闭").performClick()
        compose.waitUntil(5_000) { !shows("串口日志") }
    }
}
