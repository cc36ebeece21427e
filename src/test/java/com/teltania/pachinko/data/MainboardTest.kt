/*
 * Drives payouts, member saves and coin inserts through the app hub's payout and save managers
 * against MainboardStub. The tests check transaction records, stock in MachineBallsRepository and
 * the managers' state flows. exhaust builds the shared out-of-stock case that the makeup tests
 * resume, and assertFinished checks their common end state. The frame helpers build raw board
 * frames to test how incoming bytes are split, joined and checksum-checked. A SerialPayoutManager
 * with a capturing sender checks resends without any board answering.
 */
package com.teltania.pachinko.data

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import com.teltania.pachinko.AppTest
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.stubs.MainboardStub
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Payout, save and coin insert through the app's serial hub and the mainboard stand-in. */
class MainboardTest : AppTest() {
    private val app get() = PachinkoApplication.instance
    private val pm get() = app.hub.payoutManager

    /**
     * Reads the current list on each call, so polling with until sees status changes. It throws if
     * no record has the id.
     */
    private fun record(id: String) = TransactionRepository.records.value.first { it.id == id }
    private fun newRecord(category: TxCategory = TxCategory.GUEST_BUY) =
        TransactionRepository.create(TransactionRecord(category = category))

    /** A payout of 20 with 5 balls in stock: the board pauses with 15 owed. */
    private fun exhaust(): String {
        val id = newRecord()
        MainboardStub.stock(5)
        runBlocking { pm.startDirectPayout(20, id) }
        until { record(id).deviceStatus == TxDeviceStatus.NEEDS_MAKEUP }
        return id
    }

    private fun assertFinished(id: String) {
        until { record(id).deviceStatus == TxDeviceStatus.SUCCESS }
        // 20 is the full amount from exhaust, so the makeup must have added the 15 that were owed
        // to the 5 already applied.
        assertEquals(20, record(id).appliedBalls)
        assertTrue(record(id).makeup)
        assertEquals(id, pm.completedRecordId.value)
    }

    @Test
    fun directPayoutShowsProgressThenSuccess() {
        val id = newRecord()
        val stockBefore = MachineBallsRepository.current()
        runBlocking { pm.startDirectPayout(20, id) }
        // Catches the payout part-way, with some but not all of the 20 remaining, before waiting
        // for completion.
        until { pm.payoutProgress.value?.remainingCoins in 1..19 }
        until { pm.isPayoutComplete().value }
        assertEquals(id, pm.completedRecordId.value)
        assertEquals(TxDeviceStatus.SUCCESS, record(id).deviceStatus)
        assertEquals(20, record(id).appliedBalls)
        // The stock is waited for rather than asserted at once, so the test does not depend on it
        // being updated together with the completion flag.
        until { MachineBallsRepository.current() == stockBefore - 20 }
    }

    @Test
    fun stockRunOutShowsTheFaultAndLeavesAMakeup() {
        val id = exhaust()
        assertEquals(5, record(id).appliedBalls)
        assertTrue(pm.isAutoPaused().value)
        // 15 is the 20 requested minus the 5 in stock.
        assertEquals(15, MachineFaultManager.activeFault.value?.lastProgressRemaining)
        compose.waitForIdle()
        compose.onNodeWithText("库存珠用尽").assertIsDisplayed()
    }

    @Test
    fun makeupPaysTheRestUnderANewCode() {
        val id = exhaust()
        val oldCode = record(id).uniqueCodeHex
        MainboardStub.stock(100)
        runBlocking { pm.startMakeupPayout(15, id) }
        assertFinished(id)
        // The makeup payout goes out under a fresh unique code rather than the paused one.
        assertTrue(record(id).uniqueCodeHex != oldCode)
    }

    @Test
    fun continueResumesTheBoardsPausedPayout() {
        val id = exhaust()
        MainboardStub.stock(100)
        val r = record(id)
        // Passes the record's existing code and its total and applied counts, so the board resumes
        // the paused payout instead of starting a new one.
        runBlocking { pm.startMakeupByContinue(id, r.uniqueCodeHex, r.totalBalls, r.appliedBalls) }
        assertFinished(id)
    }

    @Test
    fun coinInsertLowersStockAndAddsACoinPayoutRecord() {
        val stockBefore = MachineBallsRepository.current()
        val coinBefore = CoinPayoutRecordRepository.records.value.firstOrNull()?.totalCoins ?: 0
        MainboardStub.coin(5)
        // The board's package pays 50 balls for 5 yuan. Those 50 are both taken off stock and
        // added to the coin payout record.
        until { MachineBallsRepository.current() == stockBefore - 50 }
        until { CoinPayoutRecordRepository.records.value.firstOrNull()?.totalCoins == coinBefore + 50 }
    }

    @Test
    fun openSavePourAndEndGiveProgressAndResult() {
        val sm = app.hub.saveManager
        val id = newRecord(TxCategory.MEMBER_SAVE)
        runBlocking { sm.sendOpenSaveD601(memberId = "m1", recordId = id) }
        MainboardStub.pour(30)
        until { sm.depositProgress.value == DepositProgress(30) }
        runBlocking { sm.sendEndSaveD606() }
        until { sm.depositResult.value == DepositResult(30, true) }
        assertEquals(TxDeviceStatus.SUCCESS, record(id).deviceStatus)
        assertEquals(30, record(id).appliedBalls)
    }

    @Test
    fun hubStopEndsItsReadLoop() {
        // Waits for the hub's start-up package query to finish before stopping it.
        until { app.hub.deviceManager.coinPackageConfig.value != null }
        app.hub.stop()
        // 停止后主板再报投币出珠，已无人读取，也不会重开串口
        MainboardStub.coin(1)
        Thread.sleep(1_000)
        // Nothing is read after stop, so the coin total stays at zero.
        assertEquals(0, pm.coinInsertDispensedTotal.value)
    }

    @Test
    fun hubStartReadsTheCoinPackage() {
        until { app.hub.deviceManager.coinPackageConfig.value == CoinPackageConfig(10, 50, 100, 200, 500, 1000) }
    }

    /**
     * Builds a frame from these parts in order: 0xAA; a length byte equal to the body size plus 2;
     * the index; the body; the XOR of the length, index and body bytes; and 0xDD. For example, a
     * one-byte body 0x01 at index 2 has length 3 and checksum 3 xor 2 xor 1 = 0.
     */
    private fun frame(index: Int, vararg body: Int): ByteArray {
        val head = listOf(body.size + 2, index) + body.toList()
        return (listOf(0xAA) + head + head.fold(0) { x, b -> x xor b } + 0xDD).map { it.toByte() }.toByteArray()
    }

    /**
     * The ball count goes in the twelfth body byte. Index 2 is the default, and index 1 is used
     * below as the host's own index.
     */
    private fun coinFrame(balls: Int, index: Int = 2) = frame(index, 0xD1, 0x02, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, balls, 0, 0, 0, 0)

    @Test
    fun framesAreCheckedAndFoundInSplitAndJoinedPayloads() {
        val total = pm.coinInsertDispensedTotal
        // Adds one to the checksum byte, which is second from the end, so this frame must be
        // rejected.
        val badSum = coinFrame(100).also { it[it.size - 2] = (it[it.size - 2] + 1).toByte() }
        // Joined: two good frames, one with a wrong checksum, one with the host's index.
        MainboardStub.input.feed(coinFrame(1) + coinFrame(2) + badSum + coinFrame(50, index = 1))
        val split = coinFrame(4)
        // Sends the first 7 bytes, pauses, then sends the rest, so the reader has to rebuild the
        // frame across two reads.
        MainboardStub.input.feed(split.copyOfRange(0, 7))
        Thread.sleep(300)
        MainboardStub.input.feed(split.copyOfRange(7, split.size))
        // Only 1 + 2 + 4 = 7 are counted: the bad-checksum frame of 100 and the host-index frame
        // of 50 are ignored. The later sleep checks that no late count pushes the total past 7.
        until { total.value == 7 }
        Thread.sleep(300)
        assertEquals(7, total.value)
    }

    @Test
    fun unansweredPayoutIsSentThreeTimesThenTimesOut() {
        val sent = mutableListOf<ByteArray>()
        // Sends go into the list instead of a port, so nothing ever answers and each poll tick may
        // resend.
        val manager = SerialPayoutManager({ sent += it }, app)
        val id = newRecord()
        runBlocking { manager.startDirectPayout(10, id) }
        // Calls onPollTick by hand on every check to drive resends until the record reaches
        // TIMEOUT.
        until(10_000) { runBlocking { manager.onPollTick() }; record(id).deviceStatus == TxDeviceStatus.TIMEOUT }
        assertEquals(3, sent.size)
        // All three sends are byte for byte the same frame.
        assertTrue(sent.all { it.contentEquals(sent[0]) })
    }

    @Test
    fun aSendThatFailsThrows() {
        MainboardStub.unplugged = true
        // Uses a null record id. The IOException from the unplugged board reaches the caller of
        // startDirectPayout.
        assertThrows(IOException::class.java) { runBlocking { pm.startDirectPayout(5, null) } }
    }
}
