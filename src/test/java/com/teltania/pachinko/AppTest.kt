package com.teltania.pachinko

import android.content.Context
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.teltania.pachinko.data.BannerRepository
import com.teltania.pachinko.data.BannerState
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
import com.teltania.pachinko.ui.SerialLogOverlay
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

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
            // A screen's coroutine that TokenManager's lock was handed to as the activity closed never runs
            // again (its test's dispatcher is gone): the lock is let go, as a new process starts without it.
            (field(TokenManager, "fetchMutex").get(TokenManager) as Mutex).let { if (it.isLocked) it.unlock() }
            // The devices are reset here, not before the next test: its app has already started and
            // asked the mainboard for its coin package by then.
            MainboardStub.reset()
            ScannerStub.input.clear()
            backend.stop()
        }
    }

    /**
     * Ends the app's process as far as one JVM can: its background work stops, and since Robolectric keeps
     * the app's singletons, their load-once guards are reset so that the next start loads them from its
     * own storage, and what they hold in memory alone (the fault, the token, the banner list, the serial-log
     * overlay's window) goes, as in a new process.
     */
    fun endProcess() {
        val app = PachinkoApplication.instance
        // BannerRepository's scope outlives a process here: only its work ends.
        val bannerJob = (field(BannerRepository, "scope").get(BannerRepository) as CoroutineScope).coroutineContext.job
        val work = listOf(app.applicationScope.coroutineContext.job) + bannerJob.children
        work.forEach { it.cancel() }
        // Cancelling does not stop what is inside a blocking call (a collector's emit): it is waited for, so
        // that none of it writes into the singletons reset below.
        runBlocking { work.joinAll() }
        // The hub's stop ends its read loop (which would reopen the port and read the next start's frames)
        // and waits for its 200 ms read window, then closes the port.
        app.hub.stop()
        listOf(TransactionRepository, VerificationRecordRepository, CoinPayoutRecordRepository, CoinExchangeScheduler)
            .forEach { field(it, "initialized").set(it, false) }
        field(SerialTrafficLogger, "logFile").set(SerialTrafficLogger, null)
        MachineFaultManager.clear()
        TokenManager.invalidate()
        TokenManager.shopId = ""
        @Suppress("UNCHECKED_CAST")
        (field(BannerRepository, "mutableState").get(BannerRepository) as MutableStateFlow<BannerState>).value = BannerState()
        field(BannerRepository, "pendingCatalog").set(BannerRepository, null)
        (field(SerialLogOverlay, "view").get(SerialLogOverlay) as View?)
            ?.let { app.getSystemService(WindowManager::class.java).removeView(it) }
        field(SerialLogOverlay, "view").set(SerialLogOverlay, null)
    }

    /** 进程结束（后台工作停止，单例待重新加载），再由同一存储启动一个新的应用实例。 */
    fun restartProcess() {
        val old = PachinkoApplication.instance
        endProcess()
        PachinkoApplication().apply {
            ReflectionHelpers.callInstanceMethod<Any>(this, "attachBaseContext", ClassParameter.from(Context::class.java, old.baseContext))
        }.onCreate()
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    // The v2 rule queues the composition's coroutines on a StandardTestDispatcher that only the test's
    // main thread runs; v1's unconfined one ran them, and with them recomposition, measure and layout, on
    // whichever thread resumed them (a serial read loop's StateFlow, an IO worker), racing the main thread.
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

    /**
     * 一指在 3x3 网格上依次划过 [dots]（0–8，逐行编号）；网格在提示文字 [hint] 下方 32dp 间距 + 两层 16dp
     * 内边距处，左右各 48dp（PatternLockSetupScreen / PatternLockVerifyScreen）。
     */
    fun drawPattern(dots: List<Int>, hint: SemanticsNode) {
        val dp = hint.layoutInfo.density.density
        val top = hint.boundsInRoot.bottom + 64 * dp
        val cell = (compose.onRoot().fetchSemanticsNode().size.width - 96 * dp) / 3
        compose.onRoot().performTouchInput {
            dots.forEachIndexed { i, d ->
                val p = Offset(48 * dp + (d % 3 + 0.5f) * cell, top + (d / 3 + 0.5f) * cell)
                if (i == 0) down(p) else moveTo(p)
            }
            up()
        }
        compose.waitForIdle()
    }

    /** 一张图片放到 U 盘上 BannerRepository 扫描的位置（存储根下的 Pictures）。 */
    fun putOnUsb(name: String): File {
        // scanUsbImages 从外部文件目录上溯到存储根，再看 Pictures 等子目录
        var root = PachinkoApplication.instance.getExternalFilesDir(null)!!
        repeat(4) { root = root.parentFile!! }
        return File(root, "Pictures/$name").apply {
            parentFile!!.mkdirs()
            ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", this)
        }
    }

    /**
     * 按 README 制作的更新 APK：aapt 打包本应用包名与 [versionCode]，jarsigner 用替身发布密钥签名；
     * [releaseKey] 为 false 时改用新生成的另一把密钥。
     */
    fun updateApk(versionCode: Int, releaseKey: Boolean = true): File {
        val dir = java.nio.file.Files.createTempDirectory("update").toFile()
        fun run(vararg cmd: String) = check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { cmd.first() }
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.teltania.pachinko"
                | android:versionCode="$versionCode"><uses-sdk android:minSdkVersion="26"/></manifest>""".trimMargin(),
            )
        }
        val apk = File(dir, "app-release.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        val bin = File(System.getProperty("java.home"), "bin")
        val store = if (releaseKey) File("stubs/com/teltania/pachinko/stubs/release.p12") else File(dir, "other.p12").also {
            run("$bin/keytool", "-genkeypair", "-alias", "release", "-keyalg", "RSA", "-dname", "CN=other",
                "-storetype", "PKCS12", "-keystore", it.path, "-storepass", "pachinko", "-keypass", "pachinko")
        }
        run("$bin/jarsigner", "-keystore", store.path, "-storepass", "pachinko", apk.path, "release")
        return apk
    }

    /** Lets the splash count down into the main screen. */
    fun enterMain() {
        compose.mainClock.advanceTimeBy(4_000)
        compose.waitForIdle()
    }
}
