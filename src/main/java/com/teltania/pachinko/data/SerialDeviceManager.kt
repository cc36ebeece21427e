/*
 * Builds, sends and parses the serial frames that read and set six per-denomination coin counts,
 * publishing the parsed replies as state flows. Every frame has the form AA, length, index,
 * command, payload, XOR checksum, DD. Outgoing frames are built by the two builders and written
 * through writeFn on the IO dispatcher. Incoming bytes arrive through onRawPayload, are split into
 * frames, checked, and sent on to parseAndDispatch, which updates coinPackageConfig or setResult.
 */
package com.teltania.pachinko.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ─── SerialDeviceManager ──────────────────────────────────────────────────────

/**
 * Sends coin-package COMMUNICATION frames (cmd=5 query, cmd=21 set) over the
 * shared serial port and parses the matching replies.
 *
 * This class owns no serial port: it is fed raw port payloads via
 * [onRawPayload] and writes out via a host-provided [writeFn].
 *
 * @param writeFn raw packet writer. Sending a frame fails if none was given.
 */
class SerialDeviceManager(
    private val writeFn: (suspend (ByteArray) -> Unit)? = null,
) {

    /**
     * Holds the latest counts from a cmd 5 reply sent by index 0x02; null until the first valid
     * reply arrives.
     */
    private val _coinPackageConfig = MutableStateFlow<CoinPackageConfig?>(null)
    val coinPackageConfig: StateFlow<CoinPackageConfig?> = _coinPackageConfig.asStateFlow()

    /**
     * Null means no set reply has arrived since the last sendSetCoinPackage; true only when the
     * reply's status byte equals 1.
     */
    private val _setResult = MutableStateFlow<Boolean?>(null)
    val setResult: StateFlow<Boolean?> = _setResult.asStateFlow()

    /**
     * Feed a raw port payload chunk to the parser. May contain zero, one, or
     * several complete frames.
     */
    fun onRawPayload(payload: ByteArray) {
        dispatchParsedFrames(payload)
    }

    /** Send the "read coin package" query frame. */
    suspend fun sendCoinPackageQuery(): ByteArray = withContext(Dispatchers.IO) {
        val frame = buildCoinPackageQueryFrame()
        sendFrame(frame)
        frame
    }

    /** Send the "set coin package" command with the given [config]. */
    suspend fun sendSetCoinPackage(config: CoinPackageConfig): ByteArray = withContext(Dispatchers.IO) {
        // Cleared before sending so that collectors can tell a new reply from the result of an
        // earlier set.
        _setResult.value = null
        val frame = buildSetCoinPackageFrame(config)
        sendFrame(frame)
        frame
    }

    // ─── Frame builders ─────────────────────────────────────────────────────

    /**
     * Cmd 5 — read coin package (request):
     *   AA 03 01 05 CHECK DD  (6 bytes; CHECK = XOR(03,01,05))
     */
    fun buildCoinPackageQueryFrame(): ByteArray {
        val frame = ByteArray(QUERY_FRAME_SIZE)
        frame[0] = HEADER.toByte()
        frame[1] = QUERY_LENGTH.toByte()
        frame[2] = TX_INDEX.toByte()
        frame[3] = CMD_COIN_PACKAGE.toByte()
        // XOR of bytes 1 through 3: 03 xor 01 xor 05 gives 07, so the finished frame is AA 03 01
        // 05 07 DD.
        frame[4] = xorChecksum(frame, checksumIndex = 4)
        frame[5] = TAIL.toByte()
        return frame
    }

    /**
     * Cmd 21 — set coin package (request):
     *   AA 0F 01 15, then six little-endian coin counts (1, 5, 10, 20, 50, 100 yuan), CHECK DD
     */
    fun buildSetCoinPackageFrame(config: CoinPackageConfig): ByteArray {
        val frame = ByteArray(SET_FRAME_SIZE)
        frame[0] = HEADER.toByte()
        frame[1] = SET_LENGTH.toByte()
        frame[2] = TX_INDEX.toByte()
        frame[3] = CMD_SET_COIN_PACKAGE.toByte()
        // Only the low 16 bits of each count are written, so 300 becomes 2C 01 and 65536 becomes
        // 00 00.
        writeUInt16LE(frame, 4, config.coins1Yuan)
        writeUInt16LE(frame, 6, config.coins5Yuan)
        writeUInt16LE(frame, 8, config.coins10Yuan)
        writeUInt16LE(frame, 10, config.coins20Yuan)
        writeUInt16LE(frame, 12, config.coins50Yuan)
        writeUInt16LE(frame, 14, config.coins100Yuan)
        frame[16] = xorChecksum(frame, checksumIndex = 16)
        frame[17] = TAIL.toByte()
        return frame
    }

    // ─── Internals ──────────────────────────────────────────────────────────

    private suspend fun sendFrame(frame: ByteArray) {
        // While MachineFaultManager.isActive is set, nothing is written, yet the send methods
        // still return the built frame.
        if (MachineFaultManager.isActive) return
        // With no writer, error() throws IllegalStateException out of the send methods.
        val fn = writeFn ?: error("SerialDeviceManager has no writeFn — created without SerialPortHub?")
        fn(frame)
    }

    private fun dispatchParsedFrames(payload: ByteArray) {
        var i = 0
        while (i < payload.size) {
            // Bytes before a 0xAA header are skipped one at a time.
            if ((payload[i].toInt() and 0xFF) != HEADER) { i++; continue }
            // The length byte at i+1 must be present before the frame size can be known.
            if (i + 2 >= payload.size) break
            val length = payload[i + 1].toInt() and 0xFF
            // Length counts the index, command, payload and checksum bytes; the header, length
            // byte and tail add 3, so length 3 gives a 6-byte frame.
            val frameEnd = i + length + 3
            // A frame cut off at the end of the chunk is dropped, and the remaining bytes are not
            // kept for the next call.
            if (frameEnd > payload.size) break
            val frame = payload.copyOfRange(i, frameEnd)
            val checksumIndex = 1 + length
            val hasTail = (frame.last().toInt() and 0xFF) == TAIL
            val hasValidCheck = xorChecksum(frame, checksumIndex) == frame[checksumIndex]
            if (hasTail && hasValidCheck && checksumIndex == frame.size - 2) {
                parseAndDispatch(frame)
            }
            // Scanning resumes after the frame's stated end, even when the tail or checksum check
            // failed.
            i = frameEnd
        }
    }

    private fun parseAndDispatch(frame: ByteArray) {
        if (frame.size < 4) return
        val target = frame[2].toInt() and 0xFF
        val cmd = frame[3].toInt() and 0xFF
        // Only frames whose index byte is 0x02 are handled; the frames this class builds use index
        // 0x01.
        if (target != MAINBOARD_INDEX) return
        // 18 bytes are needed so that all six counts at offsets 4 to 15 can be read.
        if (cmd == CMD_COIN_PACKAGE && frame.size >= RESPONSE_MIN_FRAME_SIZE) {
            _coinPackageConfig.value = CoinPackageConfig(
                coins1Yuan = readUInt16LE(frame, 4),
                coins5Yuan = readUInt16LE(frame, 6),
                coins10Yuan = readUInt16LE(frame, 8),
                coins20Yuan = readUInt16LE(frame, 10),
                coins50Yuan = readUInt16LE(frame, 12),
                coins100Yuan = readUInt16LE(frame, 14),
            )
            return
        }
        if (cmd == CMD_SET_COIN_PACKAGE && frame.size == SET_RESPONSE_FRAME_SIZE) {
            // The set reply is 7 bytes, AA 04 02 15 status CHECK DD; a status of 1 maps to true,
            // and any other value maps to false.
            _setResult.value = (frame[4].toInt() and 0xFF) == 1
        }
    }

    private fun writeUInt16LE(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value and 0xFF).toByte()
        target[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    }

    private fun readUInt16LE(frame: ByteArray, offset: Int): Int {
        // Low byte first: bytes 2C 01 give 0x012C, which is 300.
        return (frame[offset].toInt() and 0xFF) or
            ((frame[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun xorChecksum(frame: ByteArray, checksumIndex: Int): Byte {
        var value = 0
        // The header at index 0 is left out; the XOR runs from the length byte up to just before
        // the checksum.
        for (i in 1 until checksumIndex) {
            value = value xor (frame[i].toInt() and 0xFF)
        }
        return value.toByte()
    }

    companion object {
        private const val HEADER = 0xAA
        private const val TAIL = 0xDD
        private const val MAINBOARD_INDEX = 0x02
        private const val TX_INDEX = 0x01

        private const val CMD_COIN_PACKAGE = 0x05
        private const val CMD_SET_COIN_PACKAGE = 0x15

        private const val QUERY_LENGTH = 0x03
        private const val SET_LENGTH = 0x0F

        private const val QUERY_FRAME_SIZE = 6
        private const val SET_FRAME_SIZE = 18
        /**
         * Received set replies must be exactly this size, while received query replies may be
         * longer than RESPONSE_MIN_FRAME_SIZE.
         */
        private const val SET_RESPONSE_FRAME_SIZE = 7
        private const val RESPONSE_MIN_FRAME_SIZE = 18
    }
}
