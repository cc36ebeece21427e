/*
 * Exercises the hardware test tools by setting AdminTestToolsSection as the content and opening
 * one tool. The tools cover a scanner test with D101, D601 and D606 sends, a buy test paused and
 * continued with D10C, a save test, a manual dispense, and setting and querying the coin package.
 * The tools go through the app hub's payout manager, whose state flows the tests read to compare
 * with what the screens show. The last test unplugs the board and checks that the send error is
 * displayed.
 */
package com.teltania.pachinko.screen

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.stubs.MainboardStub
import com.teltania.pachinko.stubs.ScannerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** 管理页硬件测试：反扫器、购珠（D102 / D10C）、存珠、人工出珠、投币套餐，经串口 hub 与主板 / 扫码枪替身。 */
@Config(qualifiers = "w1280dp-h800dp")
class AdminTestToolsTest : AppTest() {
    private val pm get() = PachinkoApplication.instance.hub.payoutManager

    private fun open(tool: String) {
        compose.activity.setContent { AdminTestToolsSection() }
        compose.onNodeWithText(tool).performClick()
    }

    /**
     * Matches by substring, because the screens add other text around each status.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Types the count into the text field of the open dialog.
     */
    private fun count(n: Int) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("$n")

    @Test
    fun antiScannerListsAScanAndSendsD101D601D606() {
        open("反扫器测试")
        waitFor("已连接，等待扫码")
        ScannerStub.scan("VC-12345")
        waitFor("VC-12345")
        compose.onNodeWithText("D101").performClick()
        // The unique code is not known yet, so only the prefix is matched here.
        waitFor("D101 已发送, Unique=")
        // 主板回报的正是这个唯一码
        compose.waitUntil(5_000) { pm.statusQueryReply.value != null }
        // Waits for the board's reply, then checks that the screen shows that same code.
        waitFor("Unique=${pm.statusQueryReply.value!!.uniqueCodeHex}")
        compose.onNodeWithText("D601").performClick()
        waitFor("D601 已发送")
        compose.onNodeWithText("D606").performClick()
        waitFor("D606 已发送，等待结果…")
    }

    @Test
    fun buyTestPaysOutNAndD10CPausesAndContinuesIt() {
        open("购珠测试")
        count(300)
        compose.onNodeWithText("D102").performClick()
        waitFor("D102 已发送")
        // Checks the logged raw frame by its first bytes only.
        waitFor("TX AA 0E 01 D1 02")
        compose.onNodeWithText("关闭").performClick()

        // The D10C button lives on the scanner tool, so the test switches tools while the 300-ball
        // payout is still running.
        compose.onNodeWithText("反扫器测试").performClick()
        compose.onNodeWithText("D10C").performClick()
        waitFor("D10C 暂停 已发送")
        // After pausing, the remaining count is read twice, 500 ms apart, and must not change.
        Thread.sleep(300)
        val paused = pm.payoutProgress.value!!.remainingCoins
        Thread.sleep(500)
        assertEquals(paused, pm.payoutProgress.value!!.remainingCoins)
        compose.onNodeWithText("D10C").performClick()
        waitFor("D10C 继续 已发送")
        compose.waitUntil(15_000) { pm.isPayoutComplete().value }
        // After continuing, all 300 balls are paid.
        assertEquals(300, pm.payoutProgress.value!!.dispensedCoins)
    }

    @Test
    fun saveTestShowsTheCountedBallsAndTheResult() {
        open("存珠测试")
        compose.onNodeWithText("D601").performClick()
        waitFor("D601 已发送")
        MainboardStub.pour(30)
        waitFor("已入珠 30 颗")
        compose.onNodeWithText("D606").performClick()
        waitFor("存珠成功：共 30 颗")
        waitFor("TX  AA 0C 01 D6 06")
    }

    @Test
    fun manualDispenseLeavesAManualOutRecordMarkedSuccess() {
        open("人工出珠")
        count(15)
        compose.onNodeWithText("保存").performClick()
        waitFor("D102 已发送，等待出珠完成…")
        val record = { TransactionRepository.records.value.single { it.category == TxCategory.MANUAL_OUT } }
        compose.waitUntil(10_000) { record().deviceStatus == TxDeviceStatus.SUCCESS }
        assertEquals(15, record().appliedBalls)
        // A manual dispense is recorded with its API step skipped.
        assertEquals(TxApiStatus.SKIPPED, record().apiStatus)
    }

    @Test
    fun aCoinPackageSentComesBackInTheNextQuery() {
        compose.activity.setContent { AdminTestToolsSection() }
        // The board's current package is shown on open. Entering 3 balls per yuan then scales
        // every tier, for example 5 yuan gives 15 and 100 yuan gives 300.
        waitFor("1元 10 · 5元 50")
        compose.onNode(hasSetTextAction() and hasText("1元出珠数")).performTextInput("3")
        compose.onNodeWithText("设置").performClick()
        waitFor("设置成功")
        compose.onNodeWithText("查询").performClick()
        waitFor("1元 3 · 5元 15 · 10元 30 · 20元 60 · 50元 150 · 100元 300")
    }

    @Test
    fun aSendToAnUnpluggedBoardShowsItsMessage() {
        MainboardStub.unplugged = true
        open("购珠测试")
        count(10)
        compose.onNodeWithText("D102").performClick()
        // The message shows the error text raised by the failed send.
        waitFor("发送失败: /dev/ttyS5: no device")
    }
}
