/*
 * Opens a serial device on an IO coroutine, polls it for bytes, and turns runs of printable ASCII
 * into scan strings that are delivered on the main thread. start launches one read job: it builds
 * the port, runs readLoop, and in its finally block closes the port and reports a disconnect
 * status. stop cancels that job and waits for it to finish. Each raw chunk read is also published
 * as hex to two StateFlows, one holding the latest chunk and one holding a history capped at 20
 * entries. serialPort and readJob are shared between the job and stop.
 */
package com.teltania.pachinko.data

import android.serialport.SerialPort
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the serial scanner lifecycle (default /dev/ttyS3 @ 9600).
 */
class SerialScannerManager(
    private val devicePath: String = "/dev/ttyS3",
    private val baudRate: Int = 9600
) {
    private var serialPort: SerialPort? = null
    private var readJob: Job? = null

    private val _lastReadHex = MutableStateFlow<String?>(null)
    val lastReadHex: StateFlow<String?> = _lastReadHex.asStateFlow()

    private val _readHistoryHex = MutableStateFlow<List<String>>(emptyList())
    val readHistoryHex: StateFlow<List<String>> = _readHistoryHex.asStateFlow()

    fun start(
        scope: CoroutineScope,
        onStatusChanged: (String) -> Unit = {},
        onScanReceived: (String) -> Unit,
        onError: (String) -> Unit = {}
    ) {
        // A call while a job is still running is ignored, so only one reader owns the port. After
        // stop or a failed run, readJob is null or inactive, and a new job can launch.
        if (readJob?.isActive == true) return

        readJob = scope.launch(Dispatchers.IO) {
            try {
                onMain { onStatusChanged("正在连接 $devicePath") }
                val port = SerialPort.newBuilder(File(devicePath), baudRate)
                    .dataBits(8)
                    .stopBits(1)
                    .parity(0)
                    .flags(0)
                    .build()
                // Stored so that stop and the finally block can close the port. If build throws,
                // this stays null and closing does nothing.
                serialPort = port
                onMain { onStatusChanged("已连接，等待扫码") }
                readLoop(port, onScanReceived)
            } catch (_: CancellationException) {
                // Cancellation is a normal stop; cleanup runs in finally.
            } catch (e: SecurityException) {
                // SecurityException is caught before the generic Throwable branch, so permission
                // failures get their own message. In both branches a null message becomes
                // "unknown".
                onMain { onError("无权限访问串口: ${e.message ?: "unknown"}") }
            } catch (e: Throwable) {
                onMain { onError("串口读取失败: ${e.message ?: "unknown"}") }
            } finally {
                closePortSilently()
                // A stop cancels this job: the status still reaches the main thread.
                withContext(NonCancellable) { onMain { onStatusChanged("已断开") } }
            }
        }
    }

    suspend fun stop() {
        val job = readJob
        readJob = null
        // cancelAndJoin waits until the job's finally block has closed the port. The extra close
        // after it does nothing when serialPort is already null.
        job?.cancelAndJoin()
        closePortSilently()
    }

    fun clearTrafficHistory() {
        _lastReadHex.value = null
        _readHistoryHex.value = emptyList()
    }

    private suspend fun readLoop(
        port: SerialPort,
        onScanReceived: (String) -> Unit
    ) {
        val input = port.inputStream
        val buffer = ByteArray(READ_BUFFER_SIZE)
        val frameBuffer = ByteArrayOutputStream()

        while (coroutineContext.isActive) {
            // The port blocks in read until a byte comes, past cancellation: it is read only when
            // bytes wait. When nothing arrives, the loop sleeps 50 ms instead of spinning.
            val len = if (input.available() > 0) input.read(buffer) else 0
            if (len <= 0) {
                delay(READ_IDLE_DELAY_MS)
                continue
            }
            publishRead(buffer, len)

            // Records whether this chunk held any CR or LF. Bytes that are neither separators nor
            // in 0x20..0x7E are dropped. Example: 41 42 0D 0A emits "AB" at 0D; then 0A finds an
            // empty buffer, and emitFrame skips the empty payload.
            var hasTerminator = false
            for (i in 0 until len) {
                val b = buffer[i]
                when {
                    b.isFrameSeparator() -> {
                        hasTerminator = true
                        emitFrame(frameBuffer, onScanReceived)
                    }

                    b.isPrintablePayloadByte() -> {
                        frameBuffer.write(b.toInt())
                    }
                }
            }

            // 常见扫码枪不会在结尾发回车/换行，避免内容卡在缓冲中等待超时。
            if (!hasTerminator && frameBuffer.size() >= MIN_FRAME_BYTES) {
                // Runs when at least 6 bytes are buffered and no separator came. After waiting 120
                // ms, an empty input emits the partial frame; otherwise the next read appends to
                // it.
                delay(FRAME_FLUSH_DELAY_MS)
                if (input.available() == 0) {
                    emitFrame(frameBuffer, onScanReceived)
                }
            }
        }
    }

    private suspend fun emitFrame(
        frameBuffer: ByteArrayOutputStream,
        onScanReceived: (String) -> Unit
    ) {
        // trim strips leading and trailing spaces, which the printable filter keeps. The reset
        // before the callback starts the next frame empty.
        val payload = frameBuffer.toByteArray().toString(Charsets.UTF_8).trim()
        frameBuffer.reset()
        if (payload.isNotEmpty()) {
            onMain { onScanReceived(payload) }
        }
    }

    private fun publishRead(buffer: ByteArray, length: Int) {
        // Masking with 0xFF keeps values in 0..255, so 0x0D and 0x41 format as "0D 41" and never
        // as negative numbers.
        val hex = (0 until length).joinToString(" ") { index ->
            "%02X".format(buffer[index].toInt() and 0xFF)
        }
        _lastReadHex.value = hex
        // New chunks go to index 0, so the history is newest first. Anything past 20 entries is
        // cut off.
        val next = _readHistoryHex.value.toMutableList().apply { add(0, hex) }
        if (next.size > MAX_RX_HISTORY) {
            next.subList(MAX_RX_HISTORY, next.size).clear()
        }
        _readHistoryHex.value = next
    }

    private fun closePortSilently() {
        // Close failures are swallowed so that cleanup in stop and in finally never throws.
        runCatching { serialPort?.close() }
        serialPort = null
    }

    private suspend fun onMain(action: () -> Unit) {
        // The read coroutine suspends until each callback returns on the main thread.
        withContext(Dispatchers.Main) {
            action()
        }
    }

    private fun Byte.isFrameSeparator(): Boolean {
        return this == 0x0A.toByte() || this == 0x0D.toByte()
    }

    private fun Byte.isPrintablePayloadByte(): Boolean {
        val value = toInt() and 0xFF
        return value in 0x20..0x7E
    }

    companion object {
        private const val READ_BUFFER_SIZE = 256
        private const val READ_IDLE_DELAY_MS = 50L
        private const val FRAME_FLUSH_DELAY_MS = 120L
        private const val MIN_FRAME_BYTES = 6
        private const val MAX_RX_HISTORY = 20
    }
}
