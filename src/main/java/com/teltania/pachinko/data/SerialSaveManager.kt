package com.teltania.pachinko.data

import android.content.Context
import android.util.Log
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ─── 存珠帧（D6 xx）────────────────────────────────────────────────────────────
//
// Envelope as in SerialDeviceManager: AA LEN IDX CMD… CHK DD. LEN counts the bytes from LEN up to the
// one before CHK, CHK is the XOR of those bytes, IDX 01 = host → board, 02 = board → host.
// SN = the save's 8-byte sn code (host-made); counts are uint16 little-endian.
//
// Host → board
//   D6 01 open save   AA 0C 01 D6 01 SN×8 CHK DD      board opens the gate and counts balls in
//   D6 06 end save    AA 0C 01 D6 06 SN×8 CHK DD      board closes the gate, then reports the total
// Board → host
//   D6 01 progress    AA 0F 02 D6 01 SN×8 CUR×2 CLOSING CHK DD    CUR balls so far, CLOSING 01 = gate closing
//   D6 06 result      AA 0F 02 D6 06 SN×8 TOTAL×2 OK CHK DD       OK 01 = success

/**
 * 存珠（D6xx）收发：由 [SerialPortHub] 喂入收到的报文，经 [txWriter] 发出指令。
 * 存珠记录按 sn 码随主板报文更新。
 */
class SerialSaveManager(
    private val txWriter: suspend (ByteArray) -> Unit,
    @Suppress("UNUSED_PARAMETER") appContext: Context,
) {
    private companion object {
        const val TAG = "SerialSaveManager"
        const val CMD = 0xD6
    }

    /** 当前存珠的 sn 码；进度与结果只取它的报文。 */
    @Volatile private var snCode: ByteArray? = null

    private val _depositProgress = MutableStateFlow<DepositProgress?>(null)
    val depositProgress: StateFlow<DepositProgress?> = _depositProgress.asStateFlow()
    private val _depositResult = MutableStateFlow<DepositResult?>(null)
    val depositResult: StateFlow<DepositResult?> = _depositResult.asStateFlow()

    /** 开启存珠；[recordId] 的记录绑定本次 sn 码。 */
    suspend fun sendOpenSaveD601(snCode: ByteArray = Random.nextBytes(8), memberId: String? = null, recordId: String? = null) {
        val hex = MainboardFrame.hex(snCode)
        recordId?.let { TransactionRepository.updateDeviceBySave(it, deviceStatus = TxDeviceStatus.RUNNING, snCodeHex = hex) }
        this.snCode = snCode
        _depositProgress.value = null
        _depositResult.value = null
        Log.i(TAG, "D601 开启存珠: sn=$hex member=$memberId record=$recordId")
        txWriter(MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x01) + snCode))
    }

    /** 结束存珠：主板关闭挡板后回报总数。 */
    suspend fun sendEndSaveD606() {
        val sn = snCode ?: error("未开启存珠")
        txWriter(MainboardFrame.host(byteArrayOf(CMD.toByte(), 0x06) + sn))
    }

    fun clearDepositState() {
        snCode = null
        _depositProgress.value = null
        _depositResult.value = null
    }

    fun onRawPayload(payload: ByteArray) = MainboardFrame.forEachBoardFrame(payload) { f ->
        if ((f[3].toInt() and 0xFF) != CMD || f.size != 18) return@forEachBoardFrame
        val sn = f.copyOfRange(5, 13)
        val balls = MainboardFrame.u16(f, 13)
        val flag = f[15].toInt() == 1
        val current = sn.contentEquals(snCode)
        val record = TransactionRepository.findActiveBySnCode(MainboardFrame.hex(sn))
        when (f[4].toInt()) {
            0x01 -> {
                record?.let { TransactionRepository.updateDeviceBySave(it.id, appliedBalls = balls) }
                if (current) _depositProgress.value = DepositProgress(balls, flag)
            }
            0x06 -> {
                record?.let {
                    TransactionRepository.updateDeviceBySave(
                        it.id, balls, if (flag) TxDeviceStatus.SUCCESS else TxDeviceStatus.FAILED, if (flag) null else "主板存珠失败"
                    )
                }
                if (current) _depositResult.value = DepositResult(balls, flag)
            }
        }
    }
}
