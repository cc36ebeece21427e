/*
 * Redeems a third-party voucher in two steps and drives the screen's state throughout. First it
 * submits the code, and on a normal or network-failed submit it persists a pending order. Then it
 * polls the exchange result until it succeeds, fails for good, or runs out of attempts. Every
 * failure writes one FAILED verification record through the shared recordWritten flag, sets
 * errorMsg and returns to SELECT_PLATFORM. Only a confirmed positive ball count creates a
 * transaction record and switches the phase to DISPENSING.
 */
package com.teltania.pachinko.screen

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.teltania.pachinko.data.PendingOrderRepository
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.VerificationRecord
import com.teltania.pachinko.data.VrStatus
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * Callers pass Compose state holders, so every outcome is reported by mutating them rather than by
 * a return value.
 */
internal suspend fun redeemVoucher(
    platform: Platform,
    raw: String,
    context: Context,
    recordWritten: AtomicBoolean,
    errorMsg: MutableState<String?>,
    phase: MutableState<VPhase>,
    currentOrderId: MutableState<String>,
    showInsufficientBallsDialog: MutableState<Boolean>,
    selectedPlatform: MutableState<Platform?>,
    pendingRecordId: MutableState<String?>,
    verifiedPinball: MutableIntState,
) {
    // This locally generated id is used for the submit, and it is also the fallback id when the
    // server's reply omits one or the submit call never gets an answer.
    val orderId = generateVoucherOrderId()
    // 业务时间：yyyy-MM-dd HH:mm:ss
    val businessDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    // Only the first eight characters of the voucher code are logged.
    Log.d("Verification", "核销 orderId=$orderId channel=${platform.channel} codePrefix=${raw.take(8)}")

    // ── 步骤一：提交核销 ──────────────────────────────────────
    val activeOrderId = when (val exchResult = ApiService.exchangeThirdPartyVoucher(
        orderId       = orderId,
        channel       = platform.channel,
        code          = raw,
        busydate      = businessDate
    )) {
        is ApiResult.Success -> {
            // A blank server order id falls back to the local one, so polling always has a
            // non-empty id.
            val serverOrderId = exchResult.data.orderId.ifBlank { orderId }
            val serverName    = exchResult.data.name.ifBlank { platform.name }

            // The order is saved before polling with pinball 0 and stage AWAITING_CONFIRM, so an
            // interrupted redemption leaves a trace that can be recovered.
            PendingOrderRepository.save(
                context,
                PendingOrderRepository.PendingOrder(
                    orderId      = serverOrderId,
                    orderNo      = "",
                    buyId        = "",
                    packageName  = serverName,
                    pinball      = 0,
                    payCode      = raw,
                    payCodeType  = "",
                    stage        = PendingOrderRepository.Stage.AWAITING_CONFIRM,
                    updatedAt    = System.currentTimeMillis(),
                    channel      = platform.channel,
                    orderType    = "VERIFICATION"
                )
            )
            serverOrderId
        }
        is ApiResult.NetworkError -> {
            // A network error is not treated as a failure, because the submit may have reached the
            // server; the order is still persisted and polled under the local id.
            Log.w("Verification", "核销接口网络异常，转轮询保护", exchResult.cause)
            PendingOrderRepository.save(
                context,
                PendingOrderRepository.PendingOrder(
                    orderId       = orderId,
                    orderNo       = "",
                    buyId         = "",
                    packageName   = platform.name,
                    pinball       = 0,
                    payCode       = raw,
                    payCodeType   = "",
                    stage         = PendingOrderRepository.Stage.AWAITING_CONFIRM,
                    updatedAt     = System.currentTimeMillis(),
                    channel       = platform.channel,
                    orderType     = "VERIFICATION"
                )
            )
            orderId
        }
        is ApiResult.Failure -> {
            Log.e("Verification", "核销失败 code=${exchResult.code} msg=${exchResult.message}")
            // A blank server message is replaced by a generic text that embeds the status code.
            val msg = exchResult.message.ifBlank { "核销失败（exstatus=${exchResult.code}）" }
            writeRecordOnce(
                recordWritten,
                VerificationRecord(
                    platformName     = platform.name,
                    channel          = platform.channel,
                    orderId          = orderId,
                    voucherCodeMasked = maskVoucherCode(raw),
                    status           = VrStatus.FAILED,
                    errorMsg         = msg
                )
            )
            errorMsg.value = msg
            phase.value = VPhase.SELECT_PLATFORM
            // A rejected submit returns before currentOrderId is set and before any polling
            // starts.
            return
        }
    }
    // Later steps read this value back, and it becomes the transaction record's apiOrderId.
    currentOrderId.value = activeOrderId

    // ── 步骤二：轮询核销结果 ──────────────────────────────────
    phase.value = VPhase.POLLING
    var pinball = 0
    var exchanged = false
    // Each attempt ends in one of three ways: Success ends the loop, a Failure other than 999
    // returns at once, and code 999 or a network error waits VPOLL_INTERVAL_MS before the next
    // try.
    for (attempt in 1..VPOLL_MAX_ATTEMPTS) {
        // 每次轮询重新生成业务时间，反映真实查询时刻
        val queryDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        when (val queryResult = ApiService.queryThirdPartyExchange(activeOrderId, queryDate)) {
            is ApiResult.Success -> {
                // For example, a reply with pinballInt 30 leads to 30 being persisted here, then
                // written as totalBalls, and finally set as verifiedPinball.
                pinball = queryResult.data.pinballInt
                val isGuest = queryResult.data.isGuest
                Log.d("Verification", "轮询成功 attempt=$attempt pinball=$pinball isGuest=$isGuest")
                exchanged = true
                // A non-1 isGuest value is only logged and does not stop the redemption.
                if (isGuest != 1) {
                    Log.w("Verification", "is_guest=$isGuest 非预期值（当前仅支持游客核销）")
                }
                // 轮询成功：立即将 pinball 落盘
                val cur = PendingOrderRepository.load(context)
                // The stored ball count is patched only when a pending order still exists, while
                // the stage is updated in every case.
                if (cur != null) {
                    PendingOrderRepository.save(context, cur.copy(
                        pinball    = pinball,
                        updatedAt  = System.currentTimeMillis()
                    ))
                }
                // 核销成功：更新持久化订单的 stage
                PendingOrderRepository.updateStage(
                    context, PendingOrderRepository.Stage.DISPENSING
                )
                break
            }
            is ApiResult.Failure -> {
                // code=999 继续轮询；其他为终态错误
                if (queryResult.code != 999) {
                    Log.e("Verification", "轮询失败 code=${queryResult.code} msg=${queryResult.message}")
                    val msg = queryResult.message.ifBlank { "查询核销结果失败（exstatus=${queryResult.code}）" }
                    writeRecordOnce(
                        recordWritten,
                        VerificationRecord(
                            platformName      = platform.name,
                            channel           = platform.channel,
                            orderId           = activeOrderId,
                            voucherCodeMasked = maskVoucherCode(raw),
                            status            = VrStatus.FAILED,
                            errorMsg          = msg
                        )
                    )
                    errorMsg.value = msg
                    phase.value = VPhase.SELECT_PLATFORM
                    return
                }
                // Code 999 means the result is not ready yet, so the loop waits before querying
                // again.
                delay(VPOLL_INTERVAL_MS)
            }
            is ApiResult.NetworkError -> {
                Log.w("Verification", "轮询网络抖动，继续重试 attempt=$attempt", queryResult.cause)
                delay(VPOLL_INTERVAL_MS)
            }
        }
    }

    // This point is reached only after every attempt returned 999 or a network error, and the
    // pending order is deliberately left in storage.
    if (!exchanged) {
        // 轮询超时（10次均未完成）：保留 Pending 单，写一条 FAILED 记录
        Log.e("Verification", "轮询超时（${VPOLL_MAX_ATTEMPTS} 次未完成），保留持久化记录")
        val masked = maskVoucherCode(raw)
        writeRecordOnce(
            recordWritten,
            VerificationRecord(
                platformName      = platform.name,
                channel           = platform.channel,
                orderId           = activeOrderId,
                voucherCodeMasked = masked,
                status            = VrStatus.FAILED,
                errorMsg          = "核销结果查询超时"
            )
        )
        // The order id is shown to the user so the case can be traced by support.
        errorMsg.value = "查询核销结果超时，请联系客服\n（单号：$activeOrderId）"
        phase.value = VPhase.SELECT_PLATFORM
        return
    }

    // A success with zero or negative balls is still reported as an error, and the pending order
    // stays at stage DISPENSING.
    if (pinball <= 0) {
        // 服务端返回 pinball=0：Pending 单已在 DISPENSING 落盘
        Log.e("Verification", "服务端返回 pinball=0，无法出珠，保留持久化记录")
        val masked = maskVoucherCode(raw)
        writeRecordOnce(
            recordWritten,
            VerificationRecord(
                platformName      = platform.name,
                channel           = platform.channel,
                orderId           = activeOrderId,
                voucherCodeMasked = masked,
                status            = VrStatus.FAILED,
                errorMsg          = "核销成功但弹珠数量为 0"
            )
        )
        errorMsg.value = "核销成功但弹珠数量为 0，请联系客服\n（单号：$activeOrderId）"
        phase.value = VPhase.SELECT_PLATFORM
        return
    }

    // 轮询成功且 pinball ≥ 1：立即写入交易记录
    pendingRecordId.value =
        TransactionRepository.create(
            TransactionRecord(
                category          = TxCategory.VERIFICATION,
                packageName       = selectedPlatform.value?.name ?: "",
                apiOrderId        = currentOrderId.value,
                apiStatus         = TxApiStatus.SUCCESS,
                totalBalls        = pinball
            )
        )

    // The ball count is published before the phase changes, so observers of DISPENSING already see
    // the count.
    verifiedPinball.intValue = pinball
    phase.value = VPhase.DISPENSING
}
