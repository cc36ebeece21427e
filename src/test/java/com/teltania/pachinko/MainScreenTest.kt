/*
 * Drives MainActivity's main screen in the app that AppTest starts, covering tabs, package detail,
 * resumed short purchases, the auto-pause prompt, the fault dialog and banners. Tests that need a
 * record seed it in TransactionRepository before the screen opens. They then use compose.waitUntil
 * on repository state or on visible text, because payouts run against MainboardStub in the
 * background.
 */
package com.teltania.pachinko

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.data.BannerRepository
import com.teltania.pachinko.data.BottomNavVisibilityConfig
import com.teltania.pachinko.data.DeviceConfigRepository
import com.teltania.pachinko.data.FaultType
import com.teltania.pachinko.data.MachineFault
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.stubs.MainboardStub
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** 主界面：页签、套餐详情、恢复未完成订单、后台记录出珠、自动暂停提示、故障时间、轮播图。 */
class MainScreenTest : AppTest() {
    /**
     * Titles come from MainTab, so the checks follow the enum's labels.
     */
    private val titles = MainTab.entries.map { it.title }
    /**
     * This is a getter, so it always reaches the payout manager of the current application
     * instance's hub.
     */
    private val pm get() = PachinkoApplication.instance.hub.payoutManager

    /**
     * Each call reads the current StateFlow value, so polling sees updates; it throws if the id is
     * absent.
     */
    private fun record(id: String) = TransactionRepository.records.value.first { it.id == id }
    /**
     * Presence is tested by fetching nodes rather than asserting. That lets it be polled inside
     * waitUntil without throwing while nothing matches yet.
     */
    private fun shows(text: String, desc: Boolean = false) =
        (if (desc) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text))
            .fetchSemanticsNodes().isNotEmpty()

    /** An order the board left short: 30 owed, 10 paid, under the board's code 0102…08. */
    private fun owedPurchase() = TransactionRepository.create(
        TransactionRecord(
            category = TxCategory.GUEST_BUY, totalBalls = 30, appliedBalls = 10, remainingBalls = 20,
            uniqueCodeHex = "0102030405060708", deviceStatus = TxDeviceStatus.NEEDS_MAKEUP,
        )
    )

    @Test
    fun showsTheFourTabsAndHidesTheOnesTheConfigTurnsOff() {
        enterMain()
        titles.forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        DeviceConfigRepository.save(compose.activity, BottomNavVisibilityConfig(showVerification = false))
        // The activity is recreated so that the screen is built again after the config is saved.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        titles.forEach {
            if (it == MainTab.Verification.title) compose.onNodeWithText(it).assertDoesNotExist()
            else compose.onNodeWithText(it).assertIsDisplayed()
        }
    }

    @Test
    fun aPackageTapOpensItsDetailAndLocksTheTabs() {
        enterMain()
        // The package list appears asynchronously, so the test waits for the 300-ball package
        // before tapping it.
        compose.waitUntil(10_000) { shows("300珠") }
        compose.onNodeWithText("300珠").performClick()
        compose.onNodeWithText("购 买").assertIsDisplayed()
        compose.onNodeWithText("¥").assertIsDisplayed()
        // While the detail is open the Withdraw tab is disabled, which is the tab lock under test.
        compose.onNodeWithText(MainTab.Withdraw.title).assertIsNotEnabled()
    }

    @Test
    fun anUnfinishedPurchaseReopensAndIsMadeUp() {
        // The record is seeded before enterMain, so it already exists when the main screen looks
        // for unfinished orders.
        val id = owedPurchase()
        enterMain()
        // 恢复模式直接补出欠下的 20 颗（补珠换新唯一码）
        compose.waitUntil(10_000) { record(id).deviceStatus == TxDeviceStatus.SUCCESS }
        // The makeup flag marks the makeup path, and 10 applied plus the 20 owed gives 30.
        assertTrue(record(id).makeup)
        assertEquals(30, record(id).appliedBalls)
        assertTrue(record(id).uniqueCodeHex != "0102030405060708")
    }

    @Test
    fun aRecordFromAdminOpensDispensingAndContinues() {
        val id = owedPurchase()
        var consumed = false
        // The flag is set before composing so that the opened record is continued rather than made
        // up. The assertion at the end checks that it was reset after one use.
        pm.resumeByContinue = true
        // MainScreen is composed directly with the record id, as when opening a record from admin.
        // The lambda notes that the id was consumed.
        compose.activity.setContent { MainScreen(BottomNavVisibilityConfig(), id) { consumed = true } }
        compose.onNodeWithText("正在出珠，请稍候…").assertIsDisplayed()
        compose.waitUntil(10_000) { record(id).deviceStatus == TxDeviceStatus.SUCCESS }
        // 续出沿用原唯一码，标志只用一次
        assertEquals("0102030405060708", record(id).uniqueCodeHex)
        assertTrue(consumed)
        assertFalse(pm.resumeByContinue)
    }

    @Test
    fun theAutoPausePromptFollowsTheMainboard() {
        enterMain()
        // A stock of 10 is below the 30 requested next, so the mainboard pauses and the prompt
        // appears. Raising stock to 100 and continuing clears it.
        MainboardStub.stock(10)
        runBlocking { pm.sendPayout(30, false) }
        compose.waitUntil(10_000) { shows("出珠已暂停") }
        MainboardStub.stock(100)
        runBlocking { pm.sendContinuePayout() }
        compose.waitUntil(10_000) { !shows("出珠已暂停") }
    }

    @Test
    fun theFaultDialogShowsTheFaultsTime() {
        enterMain()
        // The time is parsed in the default locale's zone and shown back in the same pattern, so
        // the expected text does not depend on the host's timezone.
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2025-03-04 05:06:07")!!.time
        MachineFaultManager.trigger(MachineFault(FaultType.BEAD_EXHAUSTED, at, 0, 12))
        compose.onNodeWithText("2025-03-04 05:06:07").assertIsDisplayed()
        compose.onNodeWithText("12 颗").assertIsDisplayed()
    }

    @Test
    fun bannersImportedInAdminShow() {
        val png = File(compose.activity.cacheDir, "ad-main.png")
        ImageIO.write(BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png)
        // The import finishes in the background, so the test waits for the repository to list the
        // file's label before entering main. It then waits for an image whose content description
        // is that file name.
        BannerRepository.importImages(compose.activity, listOf(png))
        compose.waitUntil(10_000) { BannerRepository.state.value.items.any { it.label == "ad-main.png" } }
        enterMain()
        compose.waitUntil(10_000) { shows("ad-main.png", desc = true) }
    }
}
