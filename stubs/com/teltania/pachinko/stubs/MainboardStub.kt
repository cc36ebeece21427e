// Stand-in for the mainboard on /dev/ttyS5 (a device): it holds a ball stock and a coin package, pays
// balls out at a steady pace, counts balls in while a save is open and pays balls for inserted coins.
// It answers the frames laid out at the top of SerialPayoutManager (D1 xx), SerialSaveManager (D6 xx)
// and in SerialDeviceManager (05 query, 15 set): AA LEN IDX CMD… CHK DD, IDX 01 host, 02 board.
// The host's side: pour(n) balls into an open save, coin(yuan), stock(n) balls the board holds.
package com.teltania.pachinko.stubs

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object MainboardStub : SerialDevice {
    private const val TICK_MS = 100L
    /** Balls paid out per tick: a steady 50 a second. */
    private const val BALLS_PER_TICK = 5
    private val TIERS = listOf(1, 5, 10, 20, 50, 100)

    /** Read side; each [reset] gives a fresh one, so a port opened before it hears nothing after. */
    @Volatile override var input = DeviceInput()
        private set

    /** Cable pulled: the host's writes fail. */
    @Volatile var unplugged = false

    private class Payout(val code: ByteArray, val quantity: Int, var remaining: Int, var paused: Boolean = false)

    private val rx = ArrayList<Byte>()
    private var stock = 0
    private var coinPackage = IntArray(6)
    private var payout: Payout? = null
    private var saveSn: ByteArray? = null
    private var saved = 0
    private var closing = false

    init {
        reset()
        Executors.newSingleThreadScheduledExecutor { Thread(it, "mainboard-stub").apply { isDaemon = true } }
            .scheduleAtFixedRate({ tick() }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    /** Power-on state: 10 000 balls, 10 balls a yuan, nothing running, nothing unread. */
    @Synchronized fun reset() {
        input = DeviceInput(); rx.clear()
        stock = 10_000; coinPackage = TIERS.map { it * 10 }.toIntArray()
        payout = null; saveSn = null; saved = 0; closing = false; unplugged = false
    }

    @Synchronized fun stock(n: Int) { stock = n }

    /** Balls poured into the open save (ignored while none is open). */
    @Synchronized fun pour(n: Int) {
        val sn = saveSn ?: return
        saved += n; stock += n
        send(listOf(0xD6, 0x01) + sn.ints() + le(saved) + (if (closing) 1 else 0))
    }

    /** A coin of [yuan] (1, 5, 10, 20, 50 or 100): pays its package's balls from stock and reports them. */
    @Synchronized fun coin(yuan: Int) {
        require(yuan in TIERS) { "no coin of $yuan yuan" }
        val owed = coinPackage[TIERS.indexOf(yuan)]
        val paid = minOf(owed, stock)
        stock -= paid
        send(listOf(0xD1, 0x02, 0x02) + List(8) { 0 } + le(paid) + le(owed - paid) + (if (paid < owed) 0x02 else 0))
    }

    @Synchronized override fun write(bytes: ByteArray) {
        if (unplugged) throw IOException("/dev/ttyS5: no device")
        bytes.forEach { rx.add(it) }
        while (true) {
            while (rx.isNotEmpty() && rx[0] != 0xAA.toByte()) rx.removeAt(0)
            if (rx.size < 2) return
            val n = (rx[1].toInt() and 0xFF) + 3
            if (rx.size < n) return
            val f = ByteArray(n) { rx[it] }
            repeat(n) { rx.removeAt(0) }
            if (f[n - 1] == 0xDD.toByte() && f[n - 2] == xor(f.toList().subList(1, n - 2).ints()).toByte() && f[2].toInt() == 1) handle(f)
        }
    }

    private fun handle(f: ByteArray) {
        val sub = f.getOrElse(4) { 0 }.toInt() and 0xFF
        when (f[3].toInt() and 0xFF) {
            0x05 -> send(listOf(0x05) + coinPackage.flatMap { le(it) })
            0x15 -> { coinPackage = IntArray(6) { u16(f, 4 + 2 * it) }; send(listOf(0x15, 0x01)) }
            0xD1 -> when (sub) {
                0x01 -> {
                    val code = f.copyOfRange(5, 13)
                    val ready = stock > 0 && payout.let { it == null || it.code.contentEquals(code) }
                    send(listOf(0xD1, 0x01) + code.ints() + (if (ready) 1 else 0))
                }
                0x02 -> {
                    val code = f.copyOfRange(5, 13)
                    // A repeat of the running payout's code is only answered.
                    if (payout?.code?.contentEquals(code) != true) payout = Payout(code, u16(f, 13), u16(f, 13))
                    progress(payout!!)
                }
                0x0C -> {
                    when (f[5].toInt()) {
                        0 -> payout?.paused = true
                        1 -> payout?.paused = false
                        2 -> {
                            val code = f.copyOfRange(6, 14)
                            val p = payout
                            if (p != null && p.code.contentEquals(code)) p.paused = false
                            else payout = Payout(code, u16(f, 14), u16(f, 16))
                        }
                    }
                    payout?.let { progress(it) }
                }
            }
            0xD6 -> {
                val sn = f.copyOfRange(5, 13)
                if (sub == 0x01) { saveSn = sn; saved = 0; closing = false }
                if (sub == 0x06 && saveSn?.contentEquals(sn) == true) closing = true
                saveSn?.let { send(listOf(0xD6, 0x01) + it.ints() + le(saved) + (if (closing) 1 else 0)) }
            }
        }
    }

    @Synchronized private fun tick() {
        payout?.takeIf { !it.paused }?.let { p ->
            val n = minOf(BALLS_PER_TICK, p.remaining, stock)
            p.remaining -= n; stock -= n
            when {
                p.remaining == 0 -> { report(p, 0x01, 0x01); payout = null }
                // Out of balls: pause and say so until the host continues.
                stock == 0 -> { p.paused = true; progress(p) }
                else -> progress(p)
            }
        }
        // The gate has closed: report the save's total.
        val sn = saveSn
        if (closing && sn != null) {
            send(listOf(0xD6, 0x06) + sn.ints() + le(saved) + 0x01)
            saveSn = null; closing = false
        }
    }

    private fun progress(p: Payout) = report(p, 0x00, if (p.paused && stock == 0) 0x03 else 0x00)

    private fun report(p: Payout, kind: Int, flags: Int) =
        send(listOf(0xD1, 0x02, kind) + p.code.ints() + le(p.quantity) + le(p.remaining) + flags)

    /** AA LEN 02 body CHK DD */
    private fun send(body: List<Int>) {
        val head = listOf(body.size + 2, 0x02) + body
        input.feed((listOf(0xAA) + head + xor(head) + 0xDD).map { it.toByte() }.toByteArray())
    }

    private fun xor(v: List<Int>) = v.fold(0) { x, b -> x xor (b and 0xFF) }
    private fun le(v: Int) = listOf(v and 0xFF, (v shr 8) and 0xFF)
    private fun u16(f: ByteArray, at: Int) = (f[at].toInt() and 0xFF) or ((f[at + 1].toInt() and 0xFF) shl 8)
    private fun ByteArray.ints() = map { it.toInt() and 0xFF }
    private fun List<Byte>.ints() = map { it.toInt() and 0xFF }
}
