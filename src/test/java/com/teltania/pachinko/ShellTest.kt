/*
 * Checks MainActivity's shell. The splash reaches main only without an active fault, and the exit
 * button and lock task depend on device-owner status set through Robolectric's DevicePolicyManager
 * shadow. It also covers the boot broadcast, key code 500, and the back key during a fault. Time
 * passes through the Compose clock or by idling the main looper, never by real sleeps.
 */
package com.teltania.pachinko

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.teltania.pachinko.data.FaultType
import com.teltania.pachinko.data.MachineFault
import com.teltania.pachinko.data.MachineFaultManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The shell that the first commit holds: start, splash, boot, key 500, back during a fault, kiosk lock. */
class ShellTest : AppTest() {
    private val activity get() = compose.activity

    private fun makeDeviceOwner() {
        val dpm = activity.getSystemService(DevicePolicyManager::class.java)
        // The shadow makes TomsReceiver the device-owner component, so the app sees itself as
        // owner.
        shadowOf(dpm).setDeviceOwner(ComponentName(activity, TomsReceiver::class.java))
    }

    /**
     * Builds a code-500 event with the given action and repeat count; down and event times are 0.
     */
    private fun key(action: Int, repeat: Int = 0) = KeyEvent(0, 0, action, 500, repeat)

    @Test
    fun splashCountsIntoMainAndWaitsWhileAFaultIsActive() {
        MachineFaultManager.trigger(MachineFault(FaultType.BEAD_EXHAUSTED, 0L, 0, null))
        enterMain()
        // While a fault is active, 4 s of countdown still leaves the route at SPLASH. After
        // clearing it, another 4 s reaches MAIN.
        assertEquals(AppRoute.SPLASH, activity.currentRoute)
        MachineFaultManager.clear()
        enterMain()
        assertEquals(AppRoute.MAIN, activity.currentRoute)
    }

    @Test
    fun exitButtonShowsOnlyToADeviceOwner() {
        compose.onNodeWithText("退出程序").assertDoesNotExist()
        makeDeviceOwner()
        // The button is checked only after the Compose clock advances 1.1 s past setting the
        // owner.
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNodeWithText("退出程序").assertIsDisplayed()
    }

    @Test
    fun bootBroadcastStartsMainActivity() {
        val app = ApplicationProvider.getApplicationContext<PachinkoApplication>()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun key500OpensAdminAndHeldTwoSecondsFinishes() {
        enterMain()
        activity.onKeyDown(500, key(KeyEvent.ACTION_DOWN))
        compose.waitForIdle()
        assertEquals(AppRoute.ADMIN_CONFIG, activity.currentRoute)
        // A single press opens admin config, and a release with no repeat leaves the activity
        // running.
        activity.onKeyUp(500, key(KeyEvent.ACTION_UP))
        assertFalse(activity.isFinishing)

        activity.onKeyDown(500, key(KeyEvent.ACTION_DOWN))
        // A repeated down event plus 2.1 s of main-looper time, just over two seconds held,
        // finishes the activity.
        activity.onKeyDown(500, key(KeyEvent.ACTION_DOWN, repeat = 1))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2_100))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backIsSwallowedWhileAFaultIsActive() {
        enterMain()
        fun back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
            .forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        MachineFaultManager.trigger(MachineFault(FaultType.BEAD_EXHAUSTED, 0L, 0, 3))
        // With a fault active the back press is swallowed; after clearing it, the same press
        // finishes the activity.
        back()
        assertFalse(activity.isFinishing)
        MachineFaultManager.clear()
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lockTaskStartsOnMainForADeviceOwner() {
        makeDeviceOwner()
        enterMain()
        val am = activity.getSystemService(ActivityManager::class.java)
        // Becoming device owner before entering main makes the main screen start lock task, seen
        // as LOCK_TASK_MODE_LOCKED.
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.lockTaskModeState)
    }
}
