package com.teltania.pachinko

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.teltania.pachinko.stubs.MainboardStub
import com.teltania.pachinko.stubs.ScannerStub
import java.io.File
import java.nio.ByteBuffer
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * The app's start on this machine (README): Robolectric hosts PachinkoApplication and MainActivity through
 * the manifest, with the stand-ins of stubs/, on the kiosk's 1080x1920 portrait screen; this plays the host's
 * part, one action a line, from the file named by -Dscript or from standard input. Not part of the test run
 * (no *Test name): start.sh runs it.
 */
// 1080x1920 px, laid out by ProvideDesignScale at its 360 dp design width. The system width stays 320 dp
// (540 dpi, not xxhdpi's 360 dp): above about 330 dp Robolectric never idles a dialog holding a text field
// (robolectric/robolectric#8460), and the admin dialogs hold them.
@Config(qualifiers = "w320dp-h569dp-540dpi")
class StartApp : AppTest() {
    /** The activity's scenario once a restart or boot has started it anew; before that, the rule's. */
    private var scenario: ActivityScenario<MainActivity>? = null

    private val current get() = scenario ?: compose.activityRule.scenario

    /** MainActivity has finished (the app's exit) and its scenario is closed, until a restart or boot. */
    private val exited get() = current.state == Lifecycle.State.DESTROYED

    private val activity: MainActivity
        get() {
            var started: MainActivity? = null
            current.onActivity { started = it }
            return started!!
        }

    @Test
    fun run() {
        // Native graphics (x86_64) load on this, the main thread, and so does the native runtime's one-time
        // lookup of the java.nio and java.io classes (JniConstants), which copyPixelsToBuffer reaches: two image
        // loaders that make that lookup at once, as the USB picker's thumbnails do, abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        println("backend stand-in on ${backend.baseUrl}")
        val script = System.getProperty("script")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        script.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val (action, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            runCatching { act(action, arg) }.onFailure { println("  failed: ${it.message?.lineSequence()?.first()}") }
            // What the app asked Android to open (a settings page, the package installer)
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()
                .forEach { println("  started: $it") }
            // The app's exit: Android ends a finishing activity, so nothing of it runs on
            if (!exited && activity.isFinishing) {
                println("  exited: MainActivity finished")
                current.close()
            }
        }
    }

    private fun act(action: String, arg: String) {
        when (action) {
            "tap" -> (if (compose.onAllNodes(hasText(arg), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty())
                compose.onNodeWithText(arg, useUnmergedTree = true) else compose.onNodeWithContentDescription(arg)).performClick()
            "draw" -> {
                // The grid lies under the hint, the lowest text in the upper half of the pattern screens
                val middle = compose.onRoot().fetchSemanticsNode().size.height / 2
                val hint = texts().filter { it.boundsInRoot.bottom < middle }.maxBy { it.boundsInRoot.bottom }
                drawPattern(arg.split(",").map { it.trim().toInt() }, hint)
            }
            "toggle" -> nth(compose.onAllNodes(isToggleable()), arg.toInt()).performClick()
            "field" -> nth(compose.onAllNodes(hasSetTextAction()), arg.toInt()).requestFocus()
            "scroll" -> compose.onNodeWithText(arg, useUnmergedTree = true).performScrollTo()
            "type" -> (compose.onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes().isNotEmpty())
                .let { focused -> compose.onAllNodes(if (focused) hasSetTextAction() and isFocused() else hasSetTextAction()) }
                .onFirst().performTextInput(arg)
            "scan" -> ScannerStub.scan(arg)
            "key" -> {
                val parts = arg.split(" ")
                val code = parts[0].toInt()
                val target = activity
                target.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
                parts.getOrNull(1)?.let { letPass(it.toLong()) }
                target.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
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
            "restart", "boot" -> {
                current.close()
                restartProcess()
                scenario = if (action == "restart") ActivityScenario.launch(MainActivity::class.java) else {
                    RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                    shadowOf(Looper.getMainLooper()).idle()
                    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    println("  BootReceiver started: $started")
                    started?.let { ActivityScenario.launch(it) }
                }
            }
            "usb" -> println("  on the USB stick: ${putOnUsb(arg)}")
            "grant" -> {
                when (arg) {
                    "overlay" -> ShadowSettings.setCanDrawOverlays(true)
                    "install" -> shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    else -> println("  unknown grant: $arg")
                }
                // The user comes back from the settings page that the app opened for a result
                shadowOf(activity).peekNextStartedActivityForResult()
                    ?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
            }
            "update" -> backend.updateFile = File(arg).absoluteFile.also { println("  the update server serves $it") }
            else -> println("  unknown action: $action")
        }
        compose.waitForIdle()
    }

    /** The [n]-th node of [nodes], from 1; a negative [n] counts from the end. */
    private fun nth(nodes: SemanticsNodeInteractionCollection, n: Int) =
        nodes[if (n > 0) n - 1 else nodes.fetchSemanticsNodes().size + n]

    /** Every node on screen, dialogs included, unmerged. */
    private fun nodes() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()

    private fun texts() = nodes().filter { !it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() }

    /** Lets [ms] pass for the app: its Compose clock and main looper, and real time for its IO. */
    private fun letPass(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(100L, left)
            Thread.sleep(step)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            left -= step
        }
    }

    private fun screen() {
        if (exited) return println("  route: none, the app has exited")
        val lockTask = activity.getSystemService(ActivityManager::class.java).lockTaskModeState
        println("  route: ${activity.currentRoute}, lock task: ${if (lockTask == ActivityManager.LOCK_TASK_MODE_NONE) "none" else "on"}")
        nodes().forEach { node ->
            val text = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
                .joinToString(" ") { it.text }.trim()
            if (text.isNotEmpty()) println("  | $text")
        }
    }
}
