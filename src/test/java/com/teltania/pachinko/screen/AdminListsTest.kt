/*
 * Tests the four admin lists by setting AdminListsSection as the activity content and opening one
 * tab. The lists cover banner images imported from USB and deleted, package sync where a failure
 * keeps the old list, transaction filtering by status and category, resuming a record still owed
 * balls, and today's coin payout count. The resume callback stores the id it is handed in
 * resumedId, so a test can check which record was picked.
 */
package com.teltania.pachinko.screen

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.data.CoinPayoutRecordRepository
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.stubs.MainboardStub
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** 管理页四个列表：轮播图片（USB 导入 / 删除）、套餐同步、流水筛选与续出、投币记录。 */
@Config(qualifiers = "w1280dp-h800dp")
class AdminListsTest : AppTest() {
    /**
     * Set by the section's resume callback, and stays null until a resume button is pressed.
     */
    private var resumedId: String? = null

    private fun openTab(title: String) {
        // Replaces the activity content so only the admin lists show, with no pattern lock in
        // front.
        compose.activity.setContent { AdminListsSection { resumedId = it } }
        compose.onNodeWithText(title).performClick()
    }

    /**
     * substring is passed positionally as the second argument of onAllNodesWithText.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pick(menu: String, option: String) {
        compose.onNodeWithText(menu).performClick()
        compose.onNodeWithText(option).performClick()
    }

    /**
     * Returns the id of the new record.
     */
    private fun record(category: TxCategory, status: TxDeviceStatus, balls: Int) =
        TransactionRepository.create(TransactionRecord(category = category, totalBalls = balls, deviceStatus = status))

    @Test
    fun usbImagesImportIntoTheBannerListAndDeleteForGood() {
        putOnUsb("ad1.png")

        openTab("轮播图片")
        compose.onNodeWithText("导入图片").performClick()
        waitFor("ad1.png")
        // Ticks the image's checkbox, which onNode requires to be the only toggleable node, before
        // confirming.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("确定").performClick()
        waitFor("已保存 1 张，同名跳过 0 张。保存完成后可关机。")
        compose.onNodeWithText("ad1.png").assertIsDisplayed()

        compose.onNodeWithContentDescription("删除").performClick()
        waitFor("图片已删除")
        // 重新从磁盘读取（如重启后）仍不见该图
        runBlocking { refreshBanners(compose.activity) }
        compose.onNodeWithText("ad1.png").assertDoesNotExist()
    }

    @Test
    fun packageSyncListsTheShopsPackagesAndAFailureKeepsThemWithItsMessage() {
        openTab("套餐")
        compose.onNodeWithText("同步套餐").performClick()
        waitFor("同步成功，共 3 个套餐")
        compose.onNodeWithText("300珠").assertIsDisplayed()
        compose.onNodeWithText("¥28").assertIsDisplayed()

        // With the backend stopped the sync fails, and the earlier packages stay listed.
        backend.stop()
        compose.onNodeWithText("同步套餐").performClick()
        waitFor("网络错误：", substring = true)
        compose.onNodeWithText("300珠").assertIsDisplayed()
    }

    @Test
    fun transactionsFilterByStatusAndCategory() {
        record(TxCategory.MANUAL_OUT, TxDeviceStatus.TIMEOUT, 11)
        record(TxCategory.VERIFICATION, TxDeviceStatus.NEEDS_MAKEUP, 12)
        record(TxCategory.MANUAL_OUT, TxDeviceStatus.PENDING, 13)
        record(TxCategory.VERIFICATION, TxDeviceStatus.SUCCESS, 14)
        // Odd counts are manual-out records and even counts are verification records, matching how
        // they were created above.
        val names = (11..14).associateWith { if (it % 2 == 1) "人工出珠 ${it}颗" else "平台核销 ${it}颗" }
        // Checks all four records: those passed in must be shown and every other one must be
        // absent.
        fun shows(vararg balls: Int) = names.forEach { (n, text) ->
            if (n in balls) compose.onNodeWithText(text).assertIsDisplayed() else compose.onNodeWithText(text).assertDoesNotExist()
        }
        openTab("流水")
        // 失败 = 失败 / 超时 / 需补放；进行中 = 等待 / 出珠中
        pick("状态：全部", "失败"); shows(11, 12)
        pick("状态：失败", "进行中"); shows(13)
        pick("状态：进行中", "成功"); shows(14)
        // Status is set back to all before filtering by category.
        pick("状态：成功", "全部"); pick("分类：全部", "核销"); shows(12, 14)
    }

    @Test
    fun aRecordStillOwedBallsHandsItsIdOnToResume() {
        val owed = record(TxCategory.GUEST_BUY, TxDeviceStatus.NEEDS_MAKEUP, 20)
        // 更新的失败记录和续不了的人工出珠排在前面，但没有续出按钮
        record(TxCategory.GUEST_BUY, TxDeviceStatus.FAILED, 21)
        record(TxCategory.MANUAL_OUT, TxDeviceStatus.NEEDS_MAKEUP, 22)
        openTab("流水")
        compose.onNodeWithText("人工出珠 22颗").assertIsDisplayed()
        compose.onNodeWithText("购珠 21颗").assertIsDisplayed()
        // Only the owed guest purchase has a resume button, so the single match belongs to its
        // row.
        compose.onNodeWithText("继续出珠").performClick()
        assertEquals(owed, resumedId)
    }

    @Test
    fun coinPayoutsShowAsTodaysCount() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Starts from any coins already recorded today, so the wait below targets the sum.
        val before = CoinPayoutRecordRepository.records.value.firstOrNull { it.date == today }?.totalCoins ?: 0
        // 主板替身按投币套餐（5 元 50 颗）出珠并上报
        MainboardStub.coin(5)
        openTab("投币记录")
        waitFor("投币出珠 ${before + 50} 颗")
        compose.onNodeWithText(today).assertIsDisplayed()
    }
}
