/*
 * Owns one serial port and a background loop that reads it, sharing received traffic with three
 * managers. Outbound frames from any manager go through writeFrame, which serializes writes with a
 * mutex and opens the port on demand. The loop in start() gathers bytes for one read window and
 * keeps only the prefix ending at the last well-formed frame (0xAA header, length byte, XOR
 * checksum, 0xDD tail). It hands that prefix to every manager and carries the rest into the next
 * read. A read failure closes the port so the next read or write reopens it, and stop() ends the
 * loop before closing.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.serialport.SerialPort
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared serial hub for the payout, save and device managers.
 *
 * Handles the port lifecycle, the poll loop and routing of RX payloads.
 */
class SerialPortHub(
    private val appContext: Context,
    private val devicePath: String = "/dev/ttyS5",
    private val baudRate: Int = 38400
) {

    /**
     * A read lasts at most READ_WINDOW_MS and ends early once bytes have arrived and
     * READ_IDLE_GAP_MS passes with no new ones; the loop then pauses READ_POLL_INTERVAL_MS.
     */
    companion object {
        private const val TAG = "SerialPortHub"
        private const val HEADER: Int = 0xAA
        private const val TAIL: Int = 0xDD
        private const val READ_WINDOW_MS = 200L
        private const val READ_IDLE_GAP_MS = 20L
        private const val READ_BUFFER_SIZE = 512
        private const val READ_POLL_INTERVAL_MS = 50L
    }

    @Volatile
    private var serialPort: SerialPort? = null
    /**
     * portLock guards opening and swapping serialPort, while ioMutex only serializes writes.
     */
    private val portLock = Any()
    private val ioMutex = Mutex()
    /**
     * Holds the bytes after the last complete frame, which are put in front of the next read; only
     * the loop coroutine and stop() use it.
     */
    private val rxCarryOver = ArrayList<Byte>()
    /**
     * stop() cancels this scope's children, not the scope, so start() can launch a new loop
     * afterwards.
     */
    private val hubScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each manager gets writeFrame as its sender, so all outbound traffic shares one port and one
     * mutex.
     */
    val payoutManager: SerialPayoutManager = SerialPayoutManager(
        txWriter = ::writeFrame,
        appContext = appContext
    )

    val saveManager: SerialSaveManager = SerialSaveManager(
        txWriter = ::writeFrame,
        appContext = appContext
    )

    val deviceManager: SerialDeviceManager = SerialDeviceManager(
        writeFn = ::writeFrame
    )

    fun start() {
        hubScope.launch {
            Log.i(TAG, "Serial hub started on $devicePath @ $baudRate bps")
            // 读取投币套餐，投币兑换上报按它换算
            runCatching { deviceManager.sendCoinPackageQuery() }
            while (isActive) {
                try {
                    val frame = readResponseOnce()
                    // Managers get the whole prefix, which may hold several frames or leading
                    // bytes that are not part of any frame.
                    if (frame != null) {
                        SerialTrafficLogger.logRx(frame)
                        payoutManager.onRawPayload(frame)
                        saveManager.onRawPayload(frame)
                        deviceManager.onRawPayload(frame)
                    }
                    // Keep payout workflow timeouts progressing even when idle.
                    payoutManager.onPollTick()
                } catch (e: Exception) {
                    // The next pass reopens the port through getOrOpenPort after the one-second
                    // back-off.
                    Log.e(TAG, "Hub read loop error", e)
                    closePort()
                    delay(1_000)
                }
                delay(READ_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * The loop sees cancellation only at delay or isActive, so the join can wait out a read window
     * of up to 200 ms.
     */
    fun stop() {
        // The read loop ends first: left running, it would reopen the port closed below, and it
        // shares the carry-over with this call.
        runBlocking { hubScope.coroutineContext.job.children.toList().forEach { it.cancelAndJoin() } }
        // Cleared so a later start() does not join stale bytes onto new traffic.
        rxCarryOver.clear()
        closePort()
    }

    /**
     * Opens the port if no read has opened it yet.
     */
    suspend fun writeFrame(frame: ByteArray) {
        ioMutex.withLock {
            val output = getOrOpenPort().outputStream
            output.write(frame)
            output.flush()
        }
        // Logged after the IO lock has been released.
        SerialTrafficLogger.logTx(frame)
    }

    /**
     * Returns the bytes up to the end of the last complete frame, otherwise null.
     * Trailing incomplete bytes are kept for the next read.
     */
    private fun readResponseOnce(): ByteArray? {
        // Example: bytes arrive at 0 and 10 ms, then stop; at 30 ms the 20 ms gap has passed and
        // the read ends. With no bytes at all, it polls every 5 ms until the deadline and returns
        // null.
        val deadline = System.currentTimeMillis() + READ_WINDOW_MS
        val buffered = ArrayList<Byte>()
        var lastByteAt = 0L

        if (rxCarryOver.isNotEmpty()) {
            buffered.addAll(rxCarryOver)
            rxCarryOver.clear()
            // Stamping now means carried bytes alone end the read after a 20 ms idle gap.
            lastByteAt = System.currentTimeMillis()
        }

        val input = getOrOpenPort().inputStream
        while (System.currentTimeMillis() < deadline) {
            val available = input.available()
            if (available > 0) {
                val chunk = ByteArray(minOf(available, READ_BUFFER_SIZE))
                val read = input.read(chunk)
                if (read > 0) {
                    for (i in 0 until read) buffered.add(chunk[i])
                    lastByteAt = System.currentTimeMillis()
                    continue
                } else {
                    Thread.sleep(5)
                    continue
                }
            }

            if (buffered.isNotEmpty() && System.currentTimeMillis() - lastByteAt >= READ_IDLE_GAP_MS) {
                break
            }
            Thread.sleep(5)
        }

        if (buffered.isEmpty()) return null

        val payload = ByteArray(buffered.size)
        for (i in payload.indices) payload[i] = buffered[i]

        // Example: from 10 bytes whose first 7 form a valid frame, bytes 0 to 6 are returned and 3
        // are carried. A remainder over 512 bytes is dropped, and with no complete frame the bytes
        // wait in the carry-over.
        val consumedEnd = findLastCompleteFrameEnd(payload)
        if (consumedEnd < payload.size) {
            val remainder = payload.copyOfRange(consumedEnd, payload.size)
            if (remainder.size <= READ_BUFFER_SIZE) {
                remainder.forEach { rxCarryOver.add(it) }
            }
        }
        if (consumedEnd == 0) return null
        return payload.copyOfRange(0, consumedEnd)
    }

    /**
     * The length byte follows the header, and a candidate spans length + 3 bytes. For a length of
     * 4, the candidate is 7 bytes, with the checksum at index 5 and the tail at 6. The scan jumps
     * past each candidate whether or not it passes and stops at a truncated one, returning 0 when
     * none passed.
     */
    private fun findLastCompleteFrameEnd(payload: ByteArray): Int {
        var index = 0
        var lastComplete = 0
        while (index < payload.size) {
            if ((payload[index].toInt() and 0xFF) != HEADER) {
                index++
                continue
            }
            if (index + 2 >= payload.size) break

            val dataLen = payload[index + 1].toInt() and 0xFF
            val totalLen = dataLen + 3
            val end = index + totalLen
            if (end > payload.size) break

            val candidate = payload.copyOfRange(index, end)
            val checksumIdx = candidate.size - 2
            val tailOk = (candidate.last().toInt() and 0xFF) == TAIL
            val checksumOk = xorChecksumRange(candidate, checksumIdx) == candidate[checksumIdx]

            if (tailOk && checksumOk && checksumIdx == candidate.size - 2) {
                lastComplete = end
            }
            index = end
        }
        return lastComplete
    }

    /**
     * XORs from the length byte up to the byte before the checksum; the header is excluded.
     */
    private fun xorChecksumRange(frame: ByteArray, checksumIndex: Int): Byte {
        var xor = 0
        for (i in 1 until checksumIndex) xor = xor xor (frame[i].toInt() and 0xFF)
        return xor.toByte()
    }

    private fun getOrOpenPort(): SerialPort {
        serialPort?.let { return it }

        synchronized(portLock) {
            // The second check inside the lock keeps two racing callers from opening the port
            // twice.
            serialPort?.let { return it }
            val opened = SerialPort.newBuilder(File(devicePath), baudRate)
                .dataBits(8)
                .stopBits(1)
                .parity(0)
                .flags(0)
                .build()
            serialPort = opened
            Log.i(TAG, "Serial port opened: $devicePath")
            return opened
        }
    }

    /**
     * The field is swapped under the lock and the port closed outside it. Close errors are
     * ignored, and with no port open this call only logs.
     */
    private fun closePort() {
        val old: SerialPort?
        synchronized(portLock) {
            old = serialPort
            serialPort = null
        }
        runCatching { old?.close() }
        Log.i(TAG, "Serial port closed")
    }
}
