package com.teltania.pachinko

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltania.pachinko.data.CoinExchangeScheduler
import com.teltania.pachinko.data.CoinPayoutRecordRepository
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.data.SerialTrafficLogger
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.VerificationRecordRepository
import com.teltania.pachinko.data.net.DeviceInfo
import com.teltania.pachinko.data.net.TokenManager
import com.teltania.pachinko.stubs.BackendStub
import com.teltania.pachinko.stubs.MainboardStub
import com.teltania.pachinko.stubs.ScannerStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/**
 * Base of the tests that run the app as Android starts it: PachinkoApplication, then MainActivity launched
 * through the manifest, with the stand-ins of stubs/ behind the serial ports and the backend URL.
 * Each test gets a fresh backend stand-in (its port set in `pachinko.server`, the app's MAC registered) and
 * fresh devices; after it, the app's background work of that test is stopped.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    lateinit var backend: BackendStub

    private val stands = object : ExternalResource() {
        override fun before() {
            backend = BackendStub().start()
            System.setProperty("pachinko.server", backend.baseUrl)
            backend.registerMac(DeviceInfo.getMac())
        }

        override fun after() {
            endProcess()
            // The devices are reset here, not before the next test: its app has already started and
            // asked the mainboard for its coin package by then.
            MainboardStub.reset()
            ScannerStub.input.clear()
            MachineFaultManager.clear()
            TokenManager.invalidate()
            backend.stop()
        }
    }

    /**
     * Ends the app's process as far as one JVM can: its background work stops, and since Robolectric keeps
     * the app's singletons, their load-once guards are reset so that the next start loads them from its
     * own storage, as a new process would.
     */
    fun endProcess() {
        val app = PachinkoApplication.instance
        app.applicationScope.cancel()
        // The hub's read loop reopens its port by itself: its scope is stopped so that it can't read
        // the next start's frames.
        (field(app.hub, "hubScope").get(app.hub) as CoroutineScope).cancel()
        app.hub.stop()
        listOf(TransactionRepository, VerificationRecordRepository, CoinPayoutRecordRepository, CoinExchangeScheduler)
            .forEach { field(it, "initialized").set(it, false) }
        field(SerialTrafficLogger, "logFile").set(SerialTrafficLogger, null)
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stands).around(compose)

    /** Waits in real time, up to [ms], for what the app's background work brings about. */
    fun until(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets the splash count down into the main screen. */
    fun enterMain() {
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
    }
}
