package com.teltania.pachinko

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.teltania.pachinko.stubs.MainboardStub
import com.teltania.pachinko.stubs.ScannerStub
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine (README): Robolectric hosts PachinkoApplication and MainActivity through
 * the manifest, with the stand-ins of stubs/; this plays the host's part, one action a line, from the file
 * named by -Dscript or from standard input. Not part of the test run (no *Test name): start.sh runs it.
 */
class StartApp : AppTest() {
    @Test
    fun run() {
        println("backend stand-in on ${backend.baseUrl}")
        val script = System.getProperty("script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        script.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (action, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            runCatching { act(action, arg) }.onFailure { println("  failed: ${it.message?.lineSequence()?.first()}") }
        }
    }

    private fun act(action: String, arg: String) {
        val activity = compose.activity
        when (action) {
            "tap" -> compose.onNodeWithText(arg, useUnmergedTree = true).performClick()
            "type" -> (compose.onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes().isNotEmpty())
                .let { focused -> compose.onAllNodes(if (focused) hasSetTextAction() and isFocused() else hasSetTextAction()) }
                .onFirst().performTextInput(arg)
            "scan" -> ScannerStub.scan(arg)
            "key" -> {
                val parts = arg.split(" ")
                val code = parts[0].toInt()
                activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
                parts.getOrNull(1)?.let { letPass(it.toLong()) }
                activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "wait" -> letPass((arg.toDouble() * 1000).toLong())
            "owner" -> shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
                .setDeviceOwner(ComponentName(activity, TomsReceiver::class.java))
            "screen" -> screen()
            "shot" -> File(arg).outputStream().use {
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            "pour" -> MainboardStub.pour(arg.toInt())
            "coin" -> MainboardStub.coin(arg.toInt())
            "stock" -> MainboardStub.stock(arg.toInt())
            else -> println("  unknown action: $action")
        }
        compose.waitForIdle()
    }

    /** Lets [ms] pass for the app: its Compose clock and main looper, and real time for its IO. */
    private fun letPass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(100L, left)
            Thread.sleep(step)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            left -= step
        }
    }

    private fun screen() {
        println("  route: ${compose.activity.currentRoute}")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
                .joinToString(" ") { it.text }.trim()
            if (text.isNotEmpty()) println("  | $text")
        }
    }
}
