/*
 * Appends timestamped TX/RX byte dumps as hex text lines to one app-private file and publishes the
 * line count through a StateFlow. init must run first, because append and readLines return without
 * doing anything until it has set logFile. Writes, reads, clears and trims all hold one lock, so
 * the shared writer, the file and the counter change together. Once the count passes 2500, trim
 * rewrites the file so that only its newest 2000 lines remain.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 将串口的 TX（发送）/ RX（接收）原始报文按顺序记录到本地文件，
 * 并以 StateFlow 形式暴露总行数。
 *
 * 报文以 16 进制的可读形式保存，格式：
 * "yyyy-MM-dd HH:mm:ss.SSS  TX  F0 A0 02 F4 ..."
 *
 * 行数超过 TRIM_THRESHOLD 时自动裁剪至最近 MAX_LINES 行，防止日志无限膨胀。
 */
object SerialTrafficLogger {
    private const val TAG = "SerialTrafficLogger"
    private const val FILE_NAME = "serial_traffic.log"
    private const val MAX_LINES = 2000
    /**
     * Trimming waits until the count passes 2500 and then cuts back to 2000, so the file is
     * rewritten about once per 500 appends rather than on every append.
     */
    private const val TRIM_THRESHOLD = 2500

    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside the lock.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    private var logFile: File? = null
    private var writer: BufferedWriter? = null

    // 当前报文总行数
    private val _lineCount = MutableStateFlow(0)
    val lineCount: StateFlow<Int> = _lineCount.asStateFlow()

    /** 初始化：打开（或创建）报文日志文件，并记录当前行数 */
    fun init(context: Context) {
        synchronized(lock) {
            // If opening the writer fails, logFile stays set and writer stays null, so later
            // appends return without writing and a repeated init call does not try again.
            if (logFile != null) return
            val file = File(context.filesDir, FILE_NAME)
            logFile = file
            try {
                // Append mode keeps earlier lines across restarts, and the count is read back from
                // the file so the trim threshold carries over.
                writer = BufferedWriter(FileWriter(file, true))
                _lineCount.value = countLines(file)
            } catch (e: Exception) {
                Log.e(TAG, "初始化串口日志失败", e)
            }
        }
    }

    /** 记录一段 TX 报文（发出） */
    fun logTx(bytes: ByteArray) = append("TX", bytes)

    /** 记录一段 RX 报文（收到） */
    fun logRx(bytes: ByteArray) = append("RX", bytes)

    private fun append(direction: String, bytes: ByteArray) {
        // logFile is checked before the lock is taken, so appends made before init are dropped.
        val file = logFile ?: return
        synchronized(lock) {
            val w = writer ?: return
            try {
                w.append(timeFormat.format(Date()))
                    .append("  ").append(direction).append("  ")
                    .append(toHexString(bytes))
                    .append('\n')
                // Each line is flushed at once because readLines reads the file directly rather
                // than through the writer.
                w.flush()
                // The count is an in-memory tally rather than a re-read of the file; for example,
                // the 2501st line triggers a trim down to 2000.
                val newCount = _lineCount.value + 1
                _lineCount.value = newCount
                if (newCount > TRIM_THRESHOLD) trim(file)
            } catch (e: Exception) {
                Log.e(TAG, "写入串口日志失败", e)
            }
        }
    }

    /**
     * 读取日志正文行。
     * @param newestFirst true 时最新的排在最前（倒序）；false 时保持记录顺序（时间升序）。
     */
    fun readLines(newestFirst: Boolean = true): List<String> {
        val file = logFile ?: return emptyList()
        synchronized(lock) {
            // Any read error gives an empty list, and asReversed returns a reversed view instead
            // of a copy.
            val lines = runCatching { file.readLines() }.getOrDefault(emptyList())
            return if (newestFirst) lines.asReversed() else lines
        }
    }

    /** 清空报文日志 */
    fun clear() {
        synchronized(lock) {
            val file = logFile ?: return
            try {
                writer?.close()
                file.writeText("")
                // A new append-mode writer replaces the closed one, so later appends begin at the
                // start of the emptied file.
                writer = BufferedWriter(FileWriter(file, true))
                _lineCount.value = 0
            } catch (e: Throwable) {
                Log.e(TAG, "清空串口日志失败", e)
            }
        }
    }

    /**
     * Runs only from append while the lock is held. It reads the whole file, keeps the last
     * MAX_LINES and rewrites it in truncate mode. The new writer, now at the end of that content,
     * becomes the shared writer, and the count is reset to the kept size so it matches the file
     * again.
     */
    private fun trim(file: File) {
        try {
            val lines = file.readLines()
            val keep = lines.takeLast(MAX_LINES)
            writer?.close()
            val w = BufferedWriter(FileWriter(file, false))
            for (l in keep) w.append(l).append('\n')
            w.flush()
            writer = w
            _lineCount.value = keep.size
        } catch (e: Throwable) {
            Log.e(TAG, "裁剪串口日志失败", e)
        }
    }

    /**
     * A missing or unreadable file counts as zero lines.
     */
    private fun countLines(f: File): Int =
        runCatching { f.readLines().size }.getOrDefault(0)

    /**
     * Masking with 0xFF maps negative bytes to 00 through FF, so -16 prints as F0 rather than a
     * sign-extended value.
     */
    private fun toHexString(b: ByteArray): String =
        b.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
}
