/*
 * Drives the admin screen through its UI. Key 500 opens a pattern lock, which must be set and
 * confirmed on first use and locks after three wrong draws. Once inside, the tests toggle tab
 * switches that must persist across activity recreation, refill and reset the machine stock, and
 * check that a negative threshold is rejected. They also change the MAC and API region, run a
 * token test, request a system reset that takes effect at the next start, and install an update
 * after install permission is granted. Most tests go through openAdmin, which sets the pattern and
 * draws it first.
 */
package com.teltania.pachinko.screen

import android.app.Activity
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.teltania.pachinko.AppRoute
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.CoinExchangeScheduler
import com.teltania.pachinko.data.DeviceConfigRepository
import com.teltania.pachinko.data.MachineBallsRepository
import com.teltania.pachinko.data.SystemReset
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.VerificationConfigRepository
import com.teltania.pachinko.data.net.ApiConfig
import com.teltania.pachinko.data.net.ApiRegion
import com.teltania.pachinko.data.net.TokenManager
import com.teltania.pachinko.security.PatternLockManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.annotation.Config

/** 管理配置：500 键进入的图案锁、各项设置、系统重置与更新。 */
// 设计稿缩放后为 360x720；更宽的屏上 Robolectric 里带输入框的弹窗一直不空闲
@Config(qualifiers = "w320dp-h640dp")
class AdminConfigScreenTest : AppTest() {
    /**
     * Dots are grid indexes. right uses 4 dots, the minimum accepted, and wrong shares only its
     * last dot with right.
     */
    private val right = listOf(0, 1, 2, 5)
    private val wrong = listOf(6, 7, 8, 5)
    private val context get() = compose.activity

    /**
     * Sends the key down and up through the activity, then lets Compose settle so the lock screen
     * is showing.
     */
    private fun key500() {
        context.onKeyDown(500, KeyEvent(KeyEvent.ACTION_DOWN, 500))
        context.onKeyUp(500, KeyEvent(KeyEvent.ACTION_UP, 500))
        compose.waitForIdle()
    }

    /**
     * The hint node is passed to drawPattern. Looking it up by text also fails the test unless
     * exactly that hint is on screen.
     */
    private fun draw(dots: List<Int>, hint: String) = drawPattern(dots, compose.onNodeWithText(hint).fetchSemanticsNode())

    private fun openAdmin() {
        // Sets the pattern directly, so the lock asks for it to be drawn rather than set.
        PachinkoApplication.instance.patternLockManager.setupPatternLock(right)
        key500()
        draw(right, "请绘制手势密码以继续")
    }

    /**
     * Polls for up to 10 s for any node containing the text, for results that arrive from the
     * network.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Finds the editable field by its label and scrolls it into view before input.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    /**
     * index picks among several nodes with the same text, such as the second Save button.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    private fun back() {
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
    }

    @Test
    fun key500AsksToSetThePatternFirstThenToDrawItAndLocksAfterThreeWrongDraws() {
        enterMain()
        key500()
        // Three dots is below the 4 to 9 range, so the screen asks again and shows the length
        // error.
        draw(listOf(0, 1, 2), "请绘制初始手势密码（4-9个点）")
        compose.onNodeWithText("密码长度不合法（需要4-9个点）").assertIsDisplayed()
        draw(right, "密码长度不合法（需要4-9个点）")
        // Confirming with a different pattern restarts setup from the first draw.
        draw(wrong, "请重新绘制以确认密码")
        compose.onNodeWithText("两次密码不匹配，请重新开始").assertIsDisplayed()
        draw(right, "两次密码不匹配，请重新开始")
        draw(right, "请重新绘制以确认密码")
        compose.onNodeWithText("基础设置").assertIsDisplayed()

        back()
        assertEquals(AppRoute.MAIN, context.currentRoute)
        key500()
        draw(wrong, "请绘制手势密码以继续")
        // One wrong draw leaves 2 tries, and the right pattern still opens the admin screen.
        draw(right, "密码错误，还可尝试 2 次")
        compose.onNodeWithText("基础设置").assertIsDisplayed()

        back()
        key500()
        // Three wrong draws count down 2, 1, then lock.
        draw(wrong, "请绘制手势密码以继续")
        draw(wrong, "密码错误，还可尝试 2 次")
        draw(wrong, "密码错误，还可尝试 1 次")
        compose.onNodeWithText("密码已锁定，请稍后重试").assertIsDisplayed()
        compose.onNodeWithText("已锁定").assertIsDisplayed()
        compose.onNodeWithText("退出应用").performClick()
        compose.waitForIdle()
        assertEquals(AppRoute.MAIN, context.currentRoute)
    }

    @Test
    fun switchesAreSavedAndAHiddenTabStaysHiddenAfterARestart() {
        enterMain()
        openAdmin()
        compose.onNodeWithText("会员取珠").performClick()
        // click scrolls first, because these switches can lie below the visible area.
        click("抖音")
        click("每 30 分钟上报投币兑换")
        assertFalse(VerificationConfigRepository.load(context).showDouyin)
        assertTrue(CoinExchangeScheduler.isCoinExchangeEnabled())

        back()
        compose.onNodeWithText("购珠").assertIsDisplayed()
        compose.onNodeWithText("会员取珠").assertDoesNotExist()
        // Recreating the activity shows that the hidden tab is read back from saved settings.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertFalse(DeviceConfigRepository.load(context).showWithdraw)
        compose.onNodeWithText("购珠").assertIsDisplayed()
        compose.onNodeWithText("会员取珠").assertDoesNotExist()
    }

    @Test
    fun refillAndResetChangeTheMachineStockAndANegativeThresholdIsRefused() {
        openAdmin()
        compose.onNodeWithText("${MachineBallsRepository.current()} 颗").assertIsDisplayed()
        val before = MachineBallsRepository.current()
        compose.onNodeWithText("补珠").performClick()
        // The dialog's text field is found through its dialog ancestor, which keeps it apart from
        // the page's own fields.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("250")
        compose.onNodeWithText("确定").performClick()
        // Refill adds to the stock, while reset below sets the stock to the value given.
        assertEquals(before + 250, MachineBallsRepository.current())
        compose.onNodeWithText("${before + 250} 颗").assertIsDisplayed()
        compose.onNodeWithText("重置").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("40")
        compose.onNodeWithText("确定").performClick()
        assertEquals(40, MachineBallsRepository.current())

        field("引导购买珠数阈值").performTextReplacement("-5")
        click("保存")
        compose.onNodeWithText("请输入不小于 0 的整数").assertIsDisplayed()
        // The refused value leaves the saved threshold at 500.
        assertEquals(500, DeviceConfigRepository.loadQrGuideBallThreshold(context))
        field("引导购买珠数阈值").performTextReplacement("300")
        click("保存")
        assertEquals(300, DeviceConfigRepository.loadQrGuideBallThreshold(context))
    }

    @Test
    fun aRegionChangeClearsTheTokenAndTokenTestShowsTheMachinesShop() {
        val mac = "02:00:00:00:00:02"
        openAdmin()
        field("MAC 地址").performTextReplacement(mac)
        // The second Save on the page is the one that stores the MAC, as the assertion shows.
        click("保存", 1)
        assertEquals(mac, TokenManager.deviceMac)
        // Fetches a token for the new MAC, so the region change below has one to clear.
        assertNotNull(runBlocking { TokenManager.getOrRefresh() })

        click(ApiRegion.TEST.label)
        compose.onNodeWithText(ApiRegion.SHANGHAI.label).performClick()
        assertEquals(ApiRegion.SHANGHAI, ApiConfig.region.value)
        // Switching region drops the stored token.
        assertNull(TokenManager.peek)

        click("Token 测试")
        waitFor("✅ 请求成功")
        // The machine with this MAC belongs to shop S002 on the test backend.
        compose.onNodeWithText("shop_id:    S002", substring = true).assertIsDisplayed()
        compose.onNodeWithText("关闭").performClick()
        // 未激活的 MAC：显示后台原文（\\uXXXX 已还原）
        field("MAC 地址").performTextReplacement("02:00:00:00:00:99")
        click("Token 测试")
        waitFor("机台未激活: 02:00:00:00:00:99")
    }

    @Test
    fun systemResetEndsTheProcessAndWipesRecordsAndSettingsAtTheNextStart() {
        openAdmin()
        TransactionRepository.create(TransactionRecord(category = TxCategory.MANUAL_OUT, totalBalls = 5))
        // Kept from before the reset, to show that the records are still on disk after the process
        // ends.
        val records = context.getSharedPreferences("transaction_records", 0)
        compose.onNodeWithText("会员取珠").performClick()
        click("系统重置")
        compose.onNodeWithText("所有本地记录", substring = true).assertIsDisplayed()
        compose.onNodeWithText("确定重置").performClick()
        // Confirming kills the process instead of wiping the data at once.
        compose.waitUntil(5_000) { ShadowProcess.wasKilled(Process.myPid()) }
        assertTrue(records.all.isNotEmpty())

        // 下次启动时
        SystemReset.applyIfRequested(context)
        // applyIfRequested does the wipe. Records are empty, and the withdraw tab and pattern lock
        // are back to their unset defaults.
        assertTrue(context.getSharedPreferences("transaction_records", 0).all.isEmpty())
        assertTrue(DeviceConfigRepository.load(context).showWithdraw)
        assertFalse(PatternLockManager(context).isPatternSet())
    }

    @Test
    fun anUpdateSignedWithTheAppsKeyIsInstalledOnceInstallingIsAllowed() {
        backend.updateFile = updateApk(2)
        openAdmin()
        click("系统更新")
        compose.onNodeWithText("确认").performClick()
        waitFor("请允许本应用安装未知应用，授权后将继续安装。")
        compose.onNodeWithText("去授权").performClick()
        // 用户在系统设置里允许后返回
        val settings = shadowOf(context).peekNextStartedActivityForResult()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        // Grants the permission before the settings screen reports back. The result code is
        // CANCELED yet installing goes on, so the permission decides, not the result code.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(context).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        val install = shadowOf(context).nextStartedActivity // 最近一次启动：系统安装器
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
