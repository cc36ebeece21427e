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
            val app = PachinkoApplication.instance
            app.applicationScope.cancel()
            // The hub's read loop reopens its port by itself: its scope is stopped so that it can't
            // read the next test's frames.
            val hubScope = app.hub.javaClass.getDeclaredField("hubScope").apply { isAccessible = true }
            (hubScope.get(app.hub) as CoroutineScope).cancel()
            app.hub.stop()
            // The devices are reset here, not before the next test: its app has already started and
            // asked the mainboard for its coin package by then.
            MainboardStub.reset()
            ScannerStub.input.clear()
            MachineFaultManager.clear()
            TokenManager.invalidate()
            backend.stop()
            // Robolectric keeps the app's singletons between tests: their load-once guards are reset so
            // that the next test's app loads them from its own fresh storage, as a new process would.
            forget(TransactionRepository, "initialized", false)
            forget(VerificationRecordRepository, "initialized", false)
            forget(CoinPayoutRecordRepository, "initialized", false)
            forget(CoinExchangeScheduler, "initialized", false)
            forget(SerialTrafficLogger, "logFile", null)
        }

        private fun forget(owner: Any, field: String, value: Any?) =
            owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stands).around(compose)

    /** Lets the splash count down into the main screen. */
    fun enterMain() {
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
    }
}
