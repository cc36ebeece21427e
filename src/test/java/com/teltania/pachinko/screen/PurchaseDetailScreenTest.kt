/*
 * Tests guest purchase of the 100-ball package: buy100 selects the package, presses buy, scans a
 * payment code and waits for the processing text, after which each test checks the pending order
 * and the GUEST_BUY records. The backend treats a code as unpaid unless markPaid was called first,
 * so one test ends with nothing dispensed and the order left awaiting confirmation, the other with
 * 100 balls dispensed at the seeded price.
 */
package com.teltania.pachinko.screen

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.data.PendingOrderRepository
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.data.TxPayMethod
import com.teltania.pachinko.stubs.ScannerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** 游客购珠：套餐 → 购买 → 扫付款码 → pinball_in → 轮询 pinball_order → 出珠；未付款则不出珠返回套餐列表。 */
@Config(qualifiers = "w800dp-h1280dp")
class PurchaseDetailScreenTest : AppTest() {
    /**
     * The paid test expects this code to be recorded as a WeChat payment.
     */
    private val wechat = "134567890123456789"

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun buy100(payCode: String) {
        enterMain()
        compose.waitUntil(10_000) { shown("100珠") }
        compose.onNodeWithText("100珠").performClick()
        // The label is matched with its inner space, since onNodeWithText compares the whole text
        // by default.
        compose.onNodeWithText("购 买").performClick()
        compose.waitUntil(10_000) { shown("请出示微信或支付宝付款码") }
        ScannerStub.scan(payCode)
        compose.waitUntil(10_000) { shown("正在处理支付，请稍候…") }
    }

    private fun purchases() = TransactionRepository.records.value.filter { it.category == TxCategory.GUEST_BUY }

    @Test
    fun unpaidCodeDispensesNothingAndReturnsToThePackages() {
        buy100(wechat)
        // 订单未支付：轮询结束，回到套餐列表，订单留待对账
        compose.waitUntil(30_000) { !shown("正在处理支付，请稍候…") }
        // The package list is back and the detail page's buy button is gone.
        assertTrue(shown("100珠") && !shown("购 买"))
        assertTrue(purchases().isEmpty())
        // load gives null once an order is cleared, so the !! also asserts that the unpaid order
        // was kept.
        assertEquals(PendingOrderRepository.Stage.AWAITING_CONFIRM, PendingOrderRepository.load(compose.activity)!!.stage)
    }

    @Test
    fun paidCodeDispensesThePackagesBalls() {
        // Must come before the scan: the backend checks paid codes when pinball_order is polled,
        // and without this the order answers unpaid.
        backend.markPaid(wechat)
        buy100(wechat)
        compose.waitUntil(30_000) { shown("出珠成功") }
        compose.onNodeWithText("本次出珠 100 颗").assertExists()
        with(purchases().single()) {
            assertEquals(TxApiStatus.SUCCESS, apiStatus)
            assertEquals(TxDeviceStatus.SUCCESS, deviceStatus)
            assertEquals(TxPayMethod.WECHAT, payMethod)
            assertEquals(100, appliedBalls)
            assertEquals(1990, amountFen)   // 种子价 19.90 元
        }
        // 出珠完成即清掉待处理订单
        compose.waitUntil(5_000) { PendingOrderRepository.load(compose.activity) == null }
    }
}
