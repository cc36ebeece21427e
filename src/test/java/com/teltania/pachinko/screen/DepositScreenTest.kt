/*
 * Drives the member deposit flow end to end: each test logs a seeded member in through pour, which
 * waits until the save manager reports deposit progress before MainboardStub.pour sends balls,
 * then checks the balance text and the MEMBER_SAVE transaction record. The three tests cover a
 * normal upload, an upload that fails while the backend is stopped and succeeds against a
 * restarted one, and leaving the page mid-deposit, which must still close the save and keep the
 * poured count.
 */
package com.teltania.pachinko.screen

import android.view.KeyEvent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.data.net.DeviceInfo
import com.teltania.pachinko.stubs.BackendStub
import com.teltania.pachinko.stubs.MainboardStub
import com.teltania.pachinko.stubs.ScannerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** 会员存珠：扫会员码 → D601 → 主板计数 → D606 → pinball_store，及上传失败重试、中途离开结束存珠。 */
@Config(qualifiers = "w800dp-h1280dp")
class DepositScreenTest : AppTest() {
    /**
     * Collects every matching node instead of asserting one, so it returns false rather than
     * throwing when the text is absent or appears several times, which suits polling inside
     * waitUntil.
     */
    private fun shown(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(10_000) { shown(text, substring) }

    private val saveManager get() = PachinkoApplication.instance.hub.saveManager

    /**
     * Throws if no MEMBER_SAVE record exists yet, so it is read only after a save has been opened.
     */
    private fun saveRecord() = TransactionRepository.records.value.first { it.category == TxCategory.MEMBER_SAVE }

    /** 会员（种子：本店 500 颗）登录，主板开启存珠后倒入 [balls] 颗。 */
    private fun pour(balls: Int) {
        enterMain()
        compose.onNodeWithText("会员存珠").performClick()
        ScannerStub.scan("880000000001")
        // 主板回报首个进度即已开启存珠（读界面让主线程处理回调）
        compose.waitUntil(10_000) { shown("请将弹珠倒入存珠口") && saveManager.depositProgress.value != null }
        // MainboardStub.pour ignores balls while no save is open, which is why the wait above must
        // come first; it reports the running total, so one pour of 30 shows 30.
        MainboardStub.pour(balls)
        // Whole-text match, so the count node is found and not some label that merely contains the
        // digits.
        waitFor("$balls", substring = false)
    }

    @Test
    fun pouredBallsAreUploadedAndTheBalanceRises() {
        pour(30)
        compose.onNodeWithText("结束存珠").performClick()
        // The seeded 500 plus 30 poured gives 530.
        waitFor("当前余额 530 颗")
        with(saveRecord()) {
            assertEquals(TxDeviceStatus.SUCCESS, deviceStatus)
            assertEquals(30, appliedBalls)
            assertEquals(TxApiStatus.SUCCESS, apiStatus)
        }
    }

    @Test
    fun failedUploadShowsItsMessageAndIsRetried() {
        pour(30)
        // With the server down, the end-of-save upload cannot reach it and the screen must show
        // the network failure message.
        backend.stop()
        compose.onNodeWithText("结束存珠").performClick()
        waitFor("上传失败")
        compose.onNodeWithText("网络异常，请稍后重试", substring = true).assertExists()
        // A new server binds a new temporary port and starts with an empty token table, so the
        // property and the MAC registration must be set again; its balances come fresh from the
        // seed, so the retry still ends at 530.
        backend = BackendStub().start()
        System.setProperty("pachinko.server", backend.baseUrl)
        backend.registerMac(DeviceInfo.getMac())
        compose.onNodeWithText("重新上传").performClick()
        waitFor("当前余额 530 颗")
    }

    @Test
    fun leavingMidDepositEndsTheSave() {
        pour(10)
        // 键 500 打开管理页，存珠页离开
        compose.activity.onKeyDown(500, KeyEvent(KeyEvent.ACTION_DOWN, 500))
        compose.activity.onKeyUp(500, KeyEvent(KeyEvent.ACTION_UP, 500))
        // Leaving must still close the save on the board and record all 10 poured balls, and the
        // result state must be cleared afterwards.
        compose.waitUntil(10_000) { saveRecord().deviceStatus == TxDeviceStatus.SUCCESS }
        assertEquals(10, saveRecord().appliedBalls)
        assertEquals(null, saveManager.depositResult.value)
    }
}
