package com.teltania.pachinko.data

import android.content.Context
import android.util.Log
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

// ─── 出珠帧（D1 xx）────────────────────────────────────────────────────────────
//
// Envelope as in SerialDeviceManager: AA LEN IDX CMD… CHK DD. LEN counts the bytes from LEN up to the
// one before CHK, CHK is the XOR of those bytes, IDX 01 = host → board, 02 = board → host.
// UC = the transaction's 8-byte unique code (host-made); counts are uint16 little-endian.
//
// Host → board
//   D1 01 status query     AA 0C 01 D1 01 UC×8 CHK DD
//   D1 02 payout           AA 0E 01 D1 02 UC×8 QTY×2 CHK DD               (a repeat of a known UC is only answered)
//   D1 0C pause            AA 05 01 D1 0C 00 CHK DD
//         continue         AA 05 01 D1 0C 01 CHK DD
//         continue-makeup  AA 11 01 D1 0C 02 UC×8 QTY×2 REMAIN×2 CHK DD    (carry on UC: QTY in all, REMAIN still owed)
// Board → host
//   D1 01 status reply     AA 0D 02 D1 01 UC×8 ONLINE CHK DD             ONLINE 01 = ready to pay out UC
//   D1 02 payout report    AA 12 02 D1 02 KIND UC×8 QTY×2 REMAIN×2 FLAGS CHK DD
//         KIND 00 progress     FLAGS bit0 auto-paused, bit1 stock exhausted
//         KIND 01 result       FLAGS 01 success / 00 failed; count = QTY - REMAIN
//         KIND 02 coin insert  UC all 00, QTY balls paid for the coin, REMAIN balls it still owed, FLAGS as progress
//   The board answers D1 02 and D1 0C with a progress report.

/** Frame helpers shared by the payout and save managers. */
internal object MainboardFrame {
    const val BOARD_INDEX = 0x02

    /** AA LEN 01 [body] CHK DD */
    fun host(body: ByteArray): ByteArray {
        val head = byteArrayOf(0xAA.toByte(), (body.size + 2).toByte(), 0x01) + body
        return head + byteArrayOf(xor(head, head.size), 0xDD.toByte())
    }

    /** Calls [onFrame] for each whole frame from the board in [payload]; others are skipped over. */
    fun forEachBoardFrame(payload: ByteArray, onFrame: (ByteArray) -> Unit) {
        var i = 0
        while (i + 2 < payload.size) {
            if ((payload[i].toInt() and 0xFF) != 0xAA) { i++; continue }
            val end = i + (payload[i + 1].toInt() and 0xFF) + 3
            if (end > payload.size) break
            val f = payload.copyOfRange(i, end)
            if (f.size > 4 && (f.last().toInt() and 0xFF) == 0xDD && xor(f, f.size - 2) == f[f.size - 2] &&
                f[2].toInt() == BOARD_INDEX
            ) onFrame(f)
            i = end
        }
    }

    fun u16(f: ByteArray, at: Int) = (f[at].toInt() and 0xFF) or ((f[at + 1].toInt() and 0xFF) shl 8)
    fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun xor(f: ByteArray, end: Int): Byte = (1 until end).fold(0) { x, k -> x xor (f[k].toInt() and 0xFF) }.toByte()
}

/**
 * 出珠（D1xx）收发：由 [SerialPortHub] 喂入收到的报文并驱动超时，经 [txWriter] 发出指令。
 * 订单记录随主板报文更新；库存珠用尽时触发机台故障。
 */
class SerialPayoutManager(
    private val txWriter: suspend (ByteArray) -> Unit,
    private val appContext: Context,
) {
    private companion object {
        const val TAG = "SerialPayoutManager"
        const val CMD = 0xD1
        const val ACK_TIMEOUT_MS = 2_000L
        const val MAX_SENDS = 3
        const val HISTORY_LINES = 200
    }

    /** 当前出珠事务；pending 为待主板应答的指令帧。 */
    private class Tx(val recordId: String?, val uniqueCode: ByteArray, @Volatile var remaining: Int) {
        @Volatile var pending: ByteArray? = null
        @Volatile var sentAt = 0L
        @Volatile var sends = 0
    }

    @Volatile private var tx: Tx? = null

    private val _payoutProgress = MutableStateFlow<PayoutProgress?>(null)
    val payoutProgress: StateFlow<PayoutProgress?> = _payoutProgress.asStateFlow()
    private val _payoutComplete = MutableStateFlow(false)
    private val _completedRecordId = MutableStateFlow<String?>(null)
    val completedRecordId: StateFlow<String?> = _completedRecordId.asStateFlow()
    private val _autoPaused = MutableStateFlow(false)

    /** 本进程内出珠 / 投币出珠累计数（从 0 起）。 */
    private val _dispensedTotal = MutableStateFlow(0)
    val dispensedTotal: StateFlow<Int> = _dispensedTotal.asStateFlow()
    private val _coinInsertDispensedTotal = MutableStateFlow(0)
    val coinInsertDispensedTotal: StateFlow<Int> = _coinInsertDispensedTotal.asStateFlow()

    private val _statusQueryReply = MutableStateFlow<StatusQueryReply?>(null)
    val statusQueryReply: StateFlow<StatusQueryReply?> = _statusQueryReply.asStateFlow()

    /** 本管理器收发的报文（16 进制，最新在前）。 */
    private val _trafficHistory = MutableStateFlow<List<String>>(emptyList())
    val trafficHistory: StateFlow<List<String>> = _trafficHistory.asStateFlow()

    /** 下一次恢复出珠用续出（D10C）而不是补出（D102）。 */
    @Volatile var resumeByContinue = false

    fun isPayoutComplete(): StateFlow<Boolean> = _payoutComplete.asStateFlow()
    fun isAutoPaused(): StateFlow<Boolean> = _autoPaused.asStateFlow()

    // ─── 指令 ───────────────────────────────────────────────────────────────

    /** 新事务直接出珠 [count] 颗；[wait] 时等到出珠完成。 */
    suspend fun startDirectPayout(count: Int, recordId: String?, wait: Boolean = false) {
        val t = Tx(recordId, Random.nextBytes(8), count).also { tx = it }
        recordId?.let {
            TransactionRepository.updateDeviceByPayout(it, count, count, TxDeviceStatus.RUNNING, null, MainboardFrame.hex(t.uniqueCode))
        }
        sendAwaitingAnswer(t, payoutFrame(t.uniqueCode, count))
        if (wait) _payoutComplete.first { it }
    }

    /** 补出：新唯一码出原订单欠出的 [count] 颗。 */
    suspend fun startMakeupPayout(count: Int, recordId: String) {
        val t = Tx(recordId, Random.nextBytes(8), count).also { tx = it }
        TransactionRepository.markMakeup(recordId)
        TransactionRepository.updateDeviceByPayout(
            recordId, remainingBalls = count, deviceStatus = TxDeviceStatus.RUNNING, uniqueCodeHex = MainboardFrame.hex(t.uniqueCode)
        )
        sendAwaitingAnswer(t, payoutFrame(t.uniqueCode, count))
    }

    /** 续出：按原唯一码让主板接着出完剩余珠数。 */
    suspend fun startMakeupByContinue(recordId: String, uniqueCodeHex: String, totalBalls: Int, appliedBalls: Int) {
        val t = bind(recordId, uniqueCodeHex, totalBalls, appliedBalls)
        TransactionRepository.markMakeup(recordId)
        TransactionRepository.updateDeviceByPayout(recordId, totalBalls, t.remaining, TxDeviceStatus.RUNNING, null, uniqueCodeHex)
        sendAwaitingAnswer(
            t,
            MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x0C, 0x02) + t.uniqueCode + MainboardFrame.le16(totalBalls) + MainboardFrame.le16(t.remaining))
        )
    }

    /** 绑定未完成订单，之后主板关于该唯一码的报文计入本事务。 */
    fun bindResumeContext(recordId: String, uniqueCodeHex: String, totalBalls: Int, appliedBalls: Int) {
        bind(recordId, uniqueCodeHex, totalBalls, appliedBalls)
    }

    private fun bind(recordId: String, uniqueCodeHex: String, totalBalls: Int, appliedBalls: Int): Tx {
        val code = uniqueCodeHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Tx(recordId, code, (totalBalls - appliedBalls).coerceAtLeast(0)).also { tx = it }
    }

    fun endPayoutTransaction() {
        tx = null
    }

    fun clearPayoutState() {
        _payoutProgress.value = null
        _payoutComplete.value = false
        _completedRecordId.value = null
        _autoPaused.value = false
    }

    fun clearTrafficHistory() {
        _trafficHistory.value = emptyList()
    }

    /** 测试出珠（不关联订单）。 */
    suspend fun sendPayout(quantity: Int, wait: Boolean) = startDirectPayout(quantity, null, wait)

    suspend fun sendPausePayout() = send(MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x0C, 0x00)))

    suspend fun sendContinuePayout() = send(MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x0C, 0x01)))

    /** 准备一个测试事务并返回其唯一码（之后的 D101 查询用它；失败时 [endPayoutTransaction]）。 */
    fun beginPayoutTransaction(): ByteArray = Random.nextBytes(8).also { tx = Tx(null, it, 0) }

    /** 以当前事务（没有则新建）的唯一码查询主板状态。 */
    suspend fun sendMainboardStatusQuery() {
        val t = tx ?: Tx(null, Random.nextBytes(8), 0).also { tx = it }
        send(MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x01) + t.uniqueCode))
    }

    // ─── Hub 回调 ───────────────────────────────────────────────────────────

    fun onRawPayload(payload: ByteArray) = MainboardFrame.forEachBoardFrame(payload) { f ->
        if ((f[3].toInt() and 0xFF) != CMD) return@forEachBoardFrame
        when {
            f[4].toInt() == 0x01 && f.size == 16 -> {
                history("RX", f)
                _statusQueryReply.value = StatusQueryReply(MainboardFrame.hex(f.copyOfRange(5, 13)), f[13].toInt() == 1)
            }
            f[4].toInt() == 0x02 && f.size == 21 -> {
                history("RX", f)
                onPayoutReport(f)
            }
        }
    }

    /** 指令无应答：每 [ACK_TIMEOUT_MS] 重发，共发 [MAX_SENDS] 次后订单记为超时。 */
    suspend fun onPollTick() {
        val t = tx ?: return
        val frame = t.pending ?: return
        if (System.currentTimeMillis() - t.sentAt < ACK_TIMEOUT_MS) return
        if (t.sends >= MAX_SENDS) {
            t.pending = null
            Log.w(TAG, "主板无应答: uc=${MainboardFrame.hex(t.uniqueCode)}")
            t.recordId?.let { TransactionRepository.updateDeviceByPayout(it, deviceStatus = TxDeviceStatus.TIMEOUT, failReason = "主板无应答") }
            return
        }
        t.sentAt = System.currentTimeMillis()
        t.sends++
        runCatching { send(frame) }
    }

    // ─── 内部 ───────────────────────────────────────────────────────────────

    private fun onPayoutReport(f: ByteArray) {
        val kind = f[5].toInt()
        val code = f.copyOfRange(6, 14)
        val quantity = MainboardFrame.u16(f, 14)
        val remaining = MainboardFrame.u16(f, 16)
        val flags = f[18].toInt() and 0xFF
        val exhausted = kind != 1 && flags and 0x02 != 0
        if (exhausted) {
            MachineFaultManager.trigger(
                MachineFault(FaultType.BEAD_EXHAUSTED, System.currentTimeMillis(), MachineBallsRepository.current(), remaining, "主板库存珠用尽")
            )
        }
        if (kind == 2) {
            _coinInsertDispensedTotal.value += quantity
            return
        }
        // 本事务的报文：主板已应答，按剩余数的减少累计出珠数
        val t = tx?.takeIf { it.uniqueCode.contentEquals(code) }
        t?.let {
            it.pending = null
            if (it.remaining > remaining) _dispensedTotal.value += it.remaining - remaining
            it.remaining = remaining
        }
        val hex = MainboardFrame.hex(code)
        val record = TransactionRepository.findActiveByUniqueCode(hex)
            ?: t?.recordId?.let { id -> TransactionRepository.records.value.firstOrNull { it.id == id } }
        _payoutProgress.value = PayoutProgress(record?.amountFen ?: 0, quantity, remaining)
        if (kind == 0) {
            _autoPaused.value = flags and 0x01 != 0
            record?.let {
                TransactionRepository.updateDeviceByPayout(
                    it.id, quantity, remaining,
                    if (exhausted) TxDeviceStatus.NEEDS_MAKEUP else TxDeviceStatus.RUNNING,
                    if (exhausted) "库存珠用尽" else null, hex
                )
            }
            return
        }
        val result = PayoutResult(code, record?.amountFen ?: 0, flags == 1, quantity - remaining)
        Log.i(TAG, "出珠结果: uc=$hex success=${result.success} count=${result.coins} record=${record?.id}")
        record?.let {
            TransactionRepository.updateDeviceByPayout(
                it.id, quantity, remaining,
                if (result.success) TxDeviceStatus.SUCCESS else TxDeviceStatus.NEEDS_MAKEUP,
                if (result.success) null else "主板出珠失败", hex
            )
        }
        if (!result.success) return
        _autoPaused.value = false
        _completedRecordId.value = record?.id
        _payoutComplete.value = true
        // 购珠 / 核销完成：清理对应的待处理订单
        TransactionRepository.records.value.firstOrNull { it.id == record?.id }
            ?.let { PendingOrderRepository.clearCompleted(appContext, it) }
    }

    private fun payoutFrame(code: ByteArray, count: Int) =
        MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x02) + code + MainboardFrame.le16(count))

    /** 发出后等待主板的进度应答，超时由 [onPollTick] 重发。 */
    private suspend fun sendAwaitingAnswer(t: Tx, frame: ByteArray) {
        t.sentAt = System.currentTimeMillis()
        t.sends = 1
        t.pending = frame
        try {
            send(frame)
        } catch (e: Exception) {
            t.pending = null
            throw e
        }
    }

    private suspend fun send(frame: ByteArray) {
        txWriter(frame)
        history("TX", frame)
    }

    private fun history(dir: String, frame: ByteArray) {
        val line = "$dir " + frame.joinToString(" ") { "%02X".format(it) }
        _trafficHistory.value = (listOf(line) + _trafficHistory.value).take(HISTORY_LINES)
    }
}
