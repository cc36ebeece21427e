/*
 * Checks what a fresh PachinkoApplication start does with state that a crashed process left
 * behind: a pending order whose purchase already succeeded, a take that stopped partway, and
 * records stored under the older preferences key. Each test writes that state through the
 * repositories or SharedPreferences, then calls restartProcess. Because the start's work runs in
 * the background, the test then polls repository state with until.
 */
package com.teltania.pachinko

import android.content.Context
import com.teltania.pachinko.data.MachineBallsRepository
import com.teltania.pachinko.data.MainboardFrame
import com.teltania.pachinko.data.PendingOrderRepository
import com.teltania.pachinko.data.PendingOrderRepository.PendingOrder
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.stubs.MainboardStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** 进程重启：PachinkoApplication.onCreate 核对残留订单、续接中断的出珠并按出珠扣减库存。 */
class AppStartTest : AppTest() {
    @Test
    fun aRestartClearsTheOrderOfADoneBuyAndCountsTheInterruptedDispense() {
        val context = PachinkoApplication.instance
        // 崩溃留下的状态：已出完的购珠仍有待处理订单；取珠 100 颗出了 40 颗时中断
        TransactionRepository.create(TransactionRecord(category = TxCategory.GUEST_BUY, apiOrderId = "o1", deviceStatus = TxDeviceStatus.SUCCESS))
        PendingOrderRepository.save(
            context, PendingOrder("o1", "n1", "101", "100珠", 100, "134567890123456789", "WECHAT", PendingOrderRepository.Stage.DISPENSING, 0),
        )
        // These eight bytes are the unique code. It is stored on the interrupted record and sent
        // back in the mainboard frame after the restart, which lets the app match the frame to
        // this record.
        val code = ByteArray(8) { (it + 1).toByte() }
        val id = TransactionRepository.create(
            TransactionRecord(
                category = TxCategory.MEMBER_TAKE, uniqueCodeHex = MainboardFrame.hex(code),
                totalBalls = 100, appliedBalls = 40, remainingBalls = 60, deviceStatus = TxDeviceStatus.RUNNING,
            ),
        )
        // Stock is read before the restart so the expected drop is relative. Only the 60 balls
        // paid after the restart should be deducted, so a stock of 500 must end at 440.
        val stock = MachineBallsRepository.current()

        restartProcess()
        // The pending order o1 must be gone after the start, because its transaction already has
        // SUCCESS.
        assertNull(PendingOrderRepository.load(context))
        // 主板仍按该唯一码出欠下的 60 颗（共 100 颗）
        MainboardStub.write(MainboardFrame.host(byteArrayOf(0xD1.toByte(), 0x0C, 0x02) + code + MainboardFrame.le16(100) + MainboardFrame.le16(60)))
        // This is a lambda, not a value, so each poll re-reads the records StateFlow.
        val record = { TransactionRepository.records.value.first { it.id == id } }
        until { record().deviceStatus == TxDeviceStatus.SUCCESS }
        // The 40 balls applied before the crash plus the 60 paid after it give 100.
        assertEquals(100, record().appliedBalls)
        until { MachineBallsRepository.current() == stock - 60 }
    }

    @Test
    fun legacyRecordsOutliveTheirMigration() {
        // 旧版本（v1 键）留下的一条昨天的出珠记录：首次启动迁移，再启动仍在
        PachinkoApplication.instance.getSharedPreferences("transaction_records", Context.MODE_PRIVATE).edit().clear()
            .putString("record_list", """[{"type":"PAYOUT","totalBalls":100,"remainingBalls":0,"timestamp":${System.currentTimeMillis() - 86_400_000}}]""")
            .commit()
        restartProcess()
        // The second restart shows that the migrated record was stored where a later start reads
        // it, not only held in memory after the first migration.
        restartProcess()
        // The legacy entry has totalBalls 100 and remainingBalls 0, and no appliedBalls. An
        // applied count of 100 therefore equals total minus remaining.
        assertEquals(100, TransactionRepository.records.value.single().appliedBalls)
    }
}
