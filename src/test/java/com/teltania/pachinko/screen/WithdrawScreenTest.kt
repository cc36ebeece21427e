/*
 * Tests member withdrawal: login opens the take screen and scans a member code, after which a test
 * sets the amount with the step buttons, confirms and reads the MEMBER_TAKE transaction. Other
 * cases cover an unknown code, a member with no balls in this shop, a take refused because the
 * backend balance was spent elsewhere after login, and an unfinished record that the app resumes
 * on start.
 */
package com.teltania.pachinko.screen

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.stubs.ScannerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** 会员取珠：扫会员码 → 登录 → 数量 → pinball_out → 出珠，及登录失败、本店无珠、接口拒绝与续出。 */
@Config(qualifiers = "w800dp-h1280dp")
class WithdrawScreenTest : AppTest() {
    private val member = "880000000001"   // 种子：本店 500 颗

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun login(code: String) {
        enterMain()
        compose.onNodeWithText("会员取珠").performClick()
        ScannerStub.scan(code)
    }

    /**
     * Throws if no MEMBER_TAKE record exists yet.
     */
    private fun withdrawRecord() = TransactionRepository.records.value.first { it.category == TxCategory.MEMBER_TAKE }

    @Test
    fun memberTakesBallsThatTheBoardPaysOut() {
        login(member)
        waitFor("本店可用 500 颗")
        // 会员在内时导航锁定
        compose.onNodeWithText("会员存珠").assertIsNotEnabled()
        // 设计宽度下五项都在行内，都按得到
        listOf("+10", "+10", "+1", "+1", "+1", "-1").forEach { compose.onNodeWithText(it).performClick() }
        // The amount starts at 1: 1 + 10 + 10 + 1 + 1 + 1 − 1 = 23.
        compose.onNodeWithText("23").assertIsDisplayed()
        compose.onNodeWithText("确认取珠").performClick()
        waitFor("出珠成功")
        // 500 − 23 = 477.
        compose.onNodeWithText("会员剩余 477 颗").assertIsDisplayed()
        with(withdrawRecord()) {
            assertEquals(TxApiStatus.SUCCESS, apiStatus)
            assertEquals(TxDeviceStatus.SUCCESS, deviceStatus)
            assertEquals(23, appliedBalls)
        }
    }

    @Test
    fun unknownCodeFailsLoginAndAMemberWithNoBallsHereCannotTake() {
        // A code absent from the seed, so the backend answers 会员不存在.
        login("889999999999")
        waitFor("会员不存在")
        compose.onNodeWithText("登录失败").assertIsDisplayed()
        compose.onNodeWithText("重新扫码").performClick()
        ScannerStub.scan("880000000002")   // 种子：本店 0 颗
        // This member logs in, but the screen refuses to take with a shop balance of 0.
        waitFor("本店可用珠数为 0，无法取珠")
    }

    @Test
    fun refusedWithdrawShowsTheBackendMessage() {
        login(member)
        waitFor("本店可用 500 颗")
        // 登录后余额在别处被取光，后台拒绝本次取珠
        runBlocking { ApiService.withdrawPinball("ELSEWHERE1", "1001", 500, "2025-01-01 00:00:00") }
        compose.onNodeWithText("确认取珠").performClick()
        waitFor("会员弹珠不足")
        compose.onNodeWithText("取珠失败").assertIsDisplayed()
        // The refused take is still recorded, marked FAILED rather than dropped.
        assertEquals(TxApiStatus.FAILED, withdrawRecord().apiStatus)
    }

    @Test
    fun unfinishedWithdrawResumesAtItsDispensing() {
        // A take of 20 that stopped after 5 and is flagged NEEDS_MAKEUP; starting the app must pay
        // the remaining 15, bringing appliedBalls to 20.
        val id = TransactionRepository.create(
            TransactionRecord(category = TxCategory.MEMBER_TAKE, totalBalls = 20, appliedBalls = 5,
                remainingBalls = 15, deviceStatus = TxDeviceStatus.NEEDS_MAKEUP)
        )
        enterMain()
        waitFor("出珠成功")
        assertEquals(20, TransactionRepository.records.value.first { it.id == id }.appliedBalls)
    }
}
