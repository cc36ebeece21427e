/*
 * Checks that coin inserts reported by MainboardStub pile up as pending balls in
 * CoinExchangeScheduler, and that reportNow sends them to the backend as yuan and balls under an
 * order id and then clears the pending count. Both tests enable the scheduler and wait until the
 * board's coin package has been read before reporting. The second test holds the backend's lock so
 * that one report stays in flight while another coin arrives. It shows that balls counted during a
 * report are kept for the next report, which gets a fresh id.
 */
package com.teltania.pachinko.data

import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.stubs.MainboardStub
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 投币兑换上报：应用启动的调度器累计投币出珠，按主板投币套餐换算后上报后台。 */
class CoinExchangeSchedulerTest : AppTest() {
    @Test
    fun coinInsertsAreReportedAsYuanOfTheBoardsPackage() {
        val hub = PachinkoApplication.instance.hub
        CoinExchangeScheduler.setCoinExchangeEnabled(true)
        // 主板替身套餐 1 元 10 颗：5 元出 50 颗，1 元出 10 颗
        MainboardStub.coin(5)
        MainboardStub.coin(1)
        // Waits for both the pending balls and the package config. At 10 balls per yuan, the 60
        // balls become the 6 yuan asserted below.
        compose.waitUntil(10_000) {
            CoinExchangeScheduler.pendingPinball() == 60 && hub.deviceManager.coinPackageConfig.value != null
        }
        // 定时循环在 Dispatchers.IO 上真实 delay 30 分钟，无法拨快：直接调用它每轮调用的 reportNow
        runBlocking { CoinExchangeScheduler.reportNow() }
        val report = backend.coinReports().single()
        assertEquals(6, report["coin"].asInt)
        assertEquals(60, report["pinball"].asInt)
        assertTrue(report["order_id"].asString.matches(Regex("c[a-z0-9]{15}")))
        assertEquals(0, CoinExchangeScheduler.pendingPinball())
    }

    @Test
    fun coinsCountedWhileAReportIsInFlightGoOutUnderANewOrderId() {
        CoinExchangeScheduler.setCoinExchangeEnabled(true)
        MainboardStub.coin(5)
        compose.waitUntil(10_000) {
            CoinExchangeScheduler.pendingPinball() == 50 && PachinkoApplication.instance.hub.deviceManager.coinPackageConfig.value != null
        }
        // 后台还在处理这次上报（它的锁被占着）时又投入 1 元
        val report = synchronized(backend) {
            thread { runBlocking { CoinExchangeScheduler.reportNow() } }.also {
                Thread.sleep(300)
                MainboardStub.coin(1)
                until { CoinExchangeScheduler.pendingPinball() == 60 }
            }
        }
        report.join()
        // The 10 balls counted during the first report stay pending: 60 minus the 50 already
        // reported.
        assertEquals(10, CoinExchangeScheduler.pendingPinball())
        runBlocking { CoinExchangeScheduler.reportNow() }
        val (first, second) = backend.coinReports()
        assertEquals(listOf(50, 10), listOf(first["pinball"].asInt, second["pinball"].asInt))
        assertNotEquals(first["order_id"].asString, second["order_id"].asString)
    }
}
