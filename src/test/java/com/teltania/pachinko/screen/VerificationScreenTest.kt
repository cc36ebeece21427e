/*
 * Tests platform voucher redemption: redeem picks 美团 on the platform page and scans a code; the
 * single test redeems a seeded voucher, checks the dispense text, the VERIFICATION transaction and
 * the verification record with its masked code, then scans the same code again. The second scan
 * must be refused with 券码已核销, leave a failed verification record and add no second VERIFICATION
 * transaction.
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
import com.teltania.pachinko.data.VerificationRecordRepository
import com.teltania.pachinko.data.VrStatus
import com.teltania.pachinko.stubs.ScannerStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** 平台核销：选平台 → 扫券 → third_pinball_exchange → 轮询 query_third_exchange → 出珠；同券再扫即失败。 */
@Config(qualifiers = "w800dp-h1280dp")
class VerificationScreenTest : AppTest() {
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun redeem(code: String) {
        // redeem starts from the platform selection page, which the first call reaches by
        // navigation and the second by the automatic return after dispensing.
        compose.waitUntil(10_000) { shown("选择核销平台") }
        compose.onNodeWithText("美团").performClick()
        compose.waitUntil(10_000) { shown("请出示 美团 核销券码") }
        ScannerStub.scan(code)
    }

    @Test
    fun aVoucherIsRedeemedOnceAndDispensesItsPackage() {
        enterMain()
        compose.onNodeWithText("平台核销").performClick()
        redeem("MT100000001")   // 种子：美团券 → 套餐 101（100 颗）
        // Thirty seconds covers the query_third_exchange polls answered as still processing before
        // the package comes back.
        compose.waitUntil(30_000) { shown("出珠成功") }
        compose.onNodeWithText("本次出珠 100 颗").assertExists()
        // single also asserts exactly one VERIFICATION record; its packageName holds the platform
        // name.
        with(TransactionRepository.records.value.single { it.category == TxCategory.VERIFICATION }) {
            assertEquals(TxApiStatus.SUCCESS, apiStatus)
            assertEquals(TxDeviceStatus.SUCCESS, deviceStatus)
            assertEquals(100, appliedBalls)
            assertEquals("美团", packageName)
        }
        with(VerificationRecordRepository.records.value.single()) {
            assertEquals(VrStatus.SUCCESS, status)
            assertEquals(100, pinball)
            // Keeps the first four and last two characters of the 11-character code, with four
            // stars between.
            assertEquals("MT10****01", voucherCodeMasked)
        }
        compose.waitUntil(5_000) { PendingOrderRepository.load(compose.activity) == null }
        // 出珠页 5 秒后回到平台选择；同一张券再扫即被拒
        redeem("MT100000001")
        // The backend marks a voucher used on its first exchange, so the second request is
        // answered 券码已核销.
        compose.waitUntil(10_000) { shown("券码已核销") }
        compose.onNodeWithText("确定").performClick()
        // first() is the failed attempt here, so the newest record comes first.
        assertEquals(VrStatus.FAILED, VerificationRecordRepository.records.value.first().status)
        // A refused voucher creates no transaction, so the count stays at 1.
        assertEquals(1, TransactionRepository.records.value.count { it.category == TxCategory.VERIFICATION })
    }
}
