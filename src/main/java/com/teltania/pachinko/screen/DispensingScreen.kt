/*
 * Drives a full-screen payout page that starts one of three payouts on first composition: a direct
 * payout, a makeup payout for the unpaid remainder, or a continue-style payout of an original
 * order. It then follows the payout manager's progress, completion and completed-record flows. A
 * local phase picks between the progress, success and failure views. fail() and canResume() move
 * the phase, and the completion effect moves it to DONE only when the completed record id equals
 * this page's id. A polling watchdog runs after each command and after each ignored completion,
 * and exits the page if no feedback arrives before the timeout. After success the page waits a
 * fixed delay and calls onExit.
 */
package com.teltania.pachinko.screen

import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.data.PayoutProgress
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.ui.component.BeveledActionButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "DispensingScreen"

/** 出珠完成后页面静置自动返回首页（毫秒）。 */
private const val COMPLETION_EXIT_DELAY_MS = 5000L

/**
 * 出珠无进展看门狗超时（毫秒）：超时仍无出珠进度或完成通知时，
 * 返回首页并保留事务。
 */
private const val DISPENSING_TIMEOUT_MS = 90_000L

// 配色
private val ColorBg = Color(0xFFF8F6F2)
/**
 * This palette is shared by the three views; ColorPrimary marks both the dispensed count and the
 * progress bar.
 */
private val ColorPrimary = Color(0xFFE58A21)
private val ColorSuccess = Color(0xFF2E7D32)
private val ColorError = Color(0xFFD32F2F)
private val ColorTextMain = Color(0xFF2C2416)
private val ColorTextSub = Color(0xFF7A6E5E)
private val ColorBadgeBg = Color(0xFFFFF3E0)

/**
 * Each composition runs exactly one of three start paths, chosen in LaunchedEffect(Unit). The id
 * matched against completion notices is resumeRecord's id when present, otherwise recordId.
 */
@Composable
fun DispensingScreen(
    /** 本次应出珠数（有 resumeRecord 时以原订单总珠数为准） */
    requestedBalls: Int,
    /** 本次出珠所属订单号 */
    recordId: String? = null,
    /** 续兑/补珠的原订单；为 null 时按 requestedBalls 直接出珠 */
    resumeRecord: TransactionRecord? = null,
    extraLine: String? = null,  // 可选的补充说明
    onExit: () -> Unit,
    onSuccess: () -> Unit = {},  // 出珠成功回调
    /** 出珠异常回调：入参为失败原因与实际出珠数 */
    onFailure: (reason: String, actualBalls: Int) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // remember keeps the same manager instance across recompositions, so every flow and command
    // below goes to one object.
    val manager = remember { PachinkoApplication.instance.hub.payoutManager }
    val payoutProgress by manager.payoutProgress.collectAsState()
    val payoutComplete by manager.isPayoutComplete().collectAsState()
    val completedRecordId by manager.completedRecordId.collectAsState()
    // The watchdog loop reads phase on every tick, so moving it out of DISPENSING through fail()
    // or success stops the timeout.
    var phase by remember { mutableStateOf(DispensePhase.DISPENSING) }
    var failureReason by remember { mutableStateOf("") }
    var failureActualBalls by remember { mutableIntStateOf(0) }
    // 续兑/补珠时原订单已出珠数，作为进度起点
    val appliedBacklog = resumeRecord?.appliedBalls ?: 0
    // With a resume record, its totalBalls overrides requestedBalls. For example, total 100,
    // applied 40 and requestedBalls 60 give plannedBalls 100 and appliedBacklog 40, so progress
    // starts at 40 / 100.
    val plannedBalls = resumeRecord?.totalBalls ?: requestedBalls

    // 记录失败原因与实际出珠数，通知调用方并切换到异常视图
    fun fail(reason: String, actualBalls: Int) {
        // onFailure is called before the phase switch, and the failed view reads failureReason and
        // failureActualBalls once phase becomes DISPENSE_FAILED.
        failureReason = reason
        failureActualBalls = actualBalls
        onFailure(reason, actualBalls)
        phase = DispensePhase.DISPENSE_FAILED
    }

    // 看门狗：超时仍无出珠反馈时返回首页并保留事务
    fun watchdog() {
        // Each call launches a new coroutine in the composition scope, so leaving the screen
        // cancels it. The loop ends once phase leaves DISPENSING, the completion flag is set, or
        // any progress value is non-null.
        scope.launch {
            var waited = 0L
            while (phase == DispensePhase.DISPENSING &&
                !manager.isPayoutComplete().value &&
                manager.payoutProgress.value == null
            ) {
                delay(500)
                // 机台故障 / 自动暂停期间暂停超时计时
                if (MachineFaultManager.isActive || manager.isAutoPaused().value) continue
                waited += 500
                // The timeout takes 90,000 / 500 = 180 unpaused ticks. The page then calls onExit
                // without fail(), so no failure is reported and phase stays DISPENSING.
                if (waited >= DISPENSING_TIMEOUT_MS) {
                    Log.e(TAG, "出珠未开始超时，返回首页并保留事务: recordId=${resumeRecord?.id ?: recordId}")
                    onExit()
                    return@launch
                }
            }
        }
    }

    // 以本地订单记录校对原订单状态：已成功则直接完成，仍在出珠/待补珠才可继续，其余按异常处理
    fun canResume(record: TransactionRecord): Boolean {
        // The latest copy of the record is looked up by id in the repository, not taken from the
        // passed snapshot. Only RUNNING or NEEDS_MAKEUP returns true. SUCCESS calls onSuccess and
        // sets DONE, which starts the exit timer. A missing record or any other status takes the
        // fail branch.
        val current = TransactionRepository.records.value.firstOrNull { it.id == record.id }
        if (current?.deviceStatus == TxDeviceStatus.SUCCESS) {
            onSuccess()
            phase = DispensePhase.DONE
            return false
        }
        if (current != null && current.deviceStatus in setOf(TxDeviceStatus.RUNNING, TxDeviceStatus.NEEDS_MAKEUP)) {
            return true
        }
        // The actual count comes from the repository copy, falling back to the snapshot's
        // appliedBalls when no record with that id exists.
        fail("原订单状态已变化，请联系工作人员核对", current?.appliedBalls ?: record.appliedBalls)
        return false
    }

    // 直接出珠
    fun startDispensing() {
        scope.launch {
            // Old progress or completion is cleared before the command, so leftovers from an
            // earlier payout cannot stop the watchdog or complete this page at once.
            manager.clearPayoutState()
            manager.clearTrafficHistory()
            // Any exception from the call becomes a failure with actual count 0, because a direct
            // payout has applied nothing yet.
            val error = runCatching { manager.startDirectPayout(plannedBalls, recordId) }.exceptionOrNull()
            if (error != null) {
                Log.e(TAG, "D102 出珠指令失败", error)
                fail("出珠指令发送失败：${error.message}", 0)
                return@launch
            }
            // The watchdog starts only after the command returns without throwing.
            watchdog()
        }
    }

    // 补珠：只补原订单欠出部分
    fun resumeDispensing(record: TransactionRecord) {
        // The status is checked here before deciding the path, and checked again inside the
        // coroutine just before the state is cleared and the command is sent.
        if (!canResume(record)) return
        // The makeup is total minus applied, floored at 0. For example, 100 − 40 sends 60, while
        // applied ≥ 100 takes the no-command branch.
        val makeup = (record.totalBalls - record.appliedBalls).coerceAtLeast(0)
        if (makeup <= 0) {
            // 无欠出：仅绑定续接上下文并等待完成通知
            manager.bindResumeContext(record.id, record.uniqueCodeHex, record.totalBalls, record.appliedBalls)
            watchdog()
            return
        }
        scope.launch {
            if (!canResume(record)) return@launch
            manager.clearPayoutState()
            manager.clearTrafficHistory()
            try {
                // If the command throws, the failure reports the snapshot's appliedBalls as the
                // actual count, since that much was already paid.
                manager.startMakeupPayout(makeup, record.id)
            } catch (e: Exception) {
                Log.e(TAG, "补珠 D102 指令发送失败", e)
                fail("补珠指令发送失败：${e.message}", record.appliedBalls)
                return@launch
            }
            watchdog()
        }
    }

    // 续兑：按原订单参数接续出珠
    fun resumeDispensingByContinue(record: TransactionRecord) {
        // This path sends the original order's id, code, total and applied count rather than a
        // computed remainder, and it checks canResume only inside the coroutine.
        scope.launch {
            if (!canResume(record)) return@launch
            manager.clearPayoutState()
            manager.clearTrafficHistory()
            try {
                manager.startMakeupByContinue(
                    record.id,
                    record.uniqueCodeHex,
                    record.totalBalls,
                    record.appliedBalls,
                )
            } catch (e: Exception) {
                Log.e(TAG, "补珠 D10C 指令发送失败", e)
                fail("补珠指令发送失败：${e.message}", record.appliedBalls)
                return@launch
            }
            watchdog()
        }
    }

    // Because the effect is keyed on both ids, onDispose logs when the page leaves composition or
    // when either id changes, reporting the phase at that moment.
    DisposableEffect(recordId, resumeRecord?.id) {
        onDispose {
            Log.i(TAG, "离开出珠页: recordId=${resumeRecord?.id ?: recordId} phase=$phase")
        }
    }

    // Keyed on Unit, this runs once per entry into composition. resumeByContinue is reset before
    // use, so a later entry takes the makeup path unless the flag is set again.
    LaunchedEffect(Unit) {
        if (resumeRecord == null) {
            startDispensing()
        } else if (manager.resumeByContinue) {
            manager.resumeByContinue = false
            resumeDispensingByContinue(resumeRecord)
        } else {
            resumeDispensing(resumeRecord)
        }
    }

    // 出珠完成通知：仅处理当前订单的完成通知，忽略非本订单通知
    LaunchedEffect(payoutComplete, completedRecordId) {
        // The DONE check keeps a repeated completion emission from calling onSuccess and ending
        // the transaction twice.
        if (payoutComplete && phase != DispensePhase.DONE) {
            val expected = resumeRecord?.id ?: recordId
            // With neither a record id nor a resume record, expected is null: the completion of a
            // payout without a record (completedRecordId null) is this page's.
            if (completedRecordId == expected) {
                Log.i(TAG, "出珠页确认完成: recordId=$expected")
                onSuccess()
                phase = DispensePhase.DONE
                // 结束出珠事务并清理出珠状态
                manager.endPayoutTransaction()
                // Once phase is DONE, changes to the flags caused by clearing them no longer pass
                // the check above.
                manager.clearPayoutState()
            } else {
                Log.w(TAG, "忽略非本订单完成通知: expected=$expected completed=$completedRecordId")
                // 非本订单的进度与完成不算本页的出珠反馈（它们已让看门狗停下）：清掉后重新看门
                manager.clearPayoutState()
                watchdog()
            }
        }
    }

    // 出珠成功：静置 5 秒后自动返回首页
    LaunchedEffect(phase) {
        // The effect restarts on every phase change, and only DONE starts the delay. Leaving
        // composition during the 5000 ms cancels it before onExit.
        if (phase == DispensePhase.DONE) {
            delay(COMPLETION_EXIT_DELAY_MS)
            val pageRecordId = resumeRecord?.id ?: recordId
            Log.i(TAG, "出珠完成计时结束，返回首页: recordId=$pageRecordId")
            onExit()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorBg),
        contentAlignment = Alignment.Center
    ) {
        // The progress view receives appliedBacklog as its offset, and the failed view receives
        // plannedBalls as the requested count.
        when (phase) {
            DispensePhase.DISPENSING -> DispenseProgressView(plannedBalls, payoutProgress, appliedBacklog)
            DispensePhase.DONE -> DispenseDoneView(plannedBalls, extraLine)
            DispensePhase.DISPENSE_FAILED -> DispenseFailedView(
                plannedBalls,
                failureActualBalls,
                failureReason,
                onExit
            )
        }
    }
}

// ── 出珠中进度视图 ──
@Composable
private fun DispenseProgressView(requestedBalls: Int, progress: PayoutProgress?, resumeOffset: Int) {
    // 续兑/补珠（resumeOffset > 0）以应出总数为准；否则以出珠进度中的总数为准。
    val total = if (resumeOffset > 0) requestedBalls else (progress?.totalCoins ?: requestedBalls)
    // 本次已出珠数加上续接前已出珠数 = 累计已出珠数。
    val perCallDispensed = when {
        // When resuming, progress counts only this command, so this call's dispensed count is
        // (total − offset) − remaining. For example, total 100, offset 40 and remaining 25 give 60
        // − 25 = 35, so dispensed is 75 and remaining is 25. Without an offset, dispensedCoins and
        // totalCoins are used as reported.
        resumeOffset > 0 -> progress?.let {
            ((total - resumeOffset).coerceAtLeast(0) - it.remainingCoins).coerceAtLeast(0)
        } ?: 0
        else -> progress?.dispensedCoins ?: 0
    }
    // Clamping keeps the shown count within 0..total even if progress overshoots.
    val dispensed = (perCallDispensed + resumeOffset).coerceIn(0, total)
    val remaining = (total - dispensed).coerceAtLeast(0)
    // A total of 0 gives fraction 0 instead of dividing by zero.
    val fraction = if (total > 0) dispensed.toFloat() / total else 0f

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "正在出珠，请稍候…",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color = ColorTextMain,
        )
        Spacer(modifier = Modifier.height(24.dp))

        // 大号进度数字 X / 总数，X 为主色
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "$dispensed",
                fontSize = 64.sp,
                fontWeight = FontWeight.ExtraBold,
                color = ColorPrimary,
            )
            Text(
                text = " / $total 颗",
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                color = ColorTextSub,
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp)),
            color = ColorPrimary,
            trackColor = Color(0xFFEFE2C8),
        )

        Spacer(modifier = Modifier.height(18.dp))
        PulsingDot()
        Spacer(modifier = Modifier.height(10.dp))
        // After progress reports the dispense complete, the hint changes, but phase stays
        // DISPENSING until a matching completion notice arrives.
        Text(
            text = if (progress?.isDispenseComplete == true) "出币动作完成，等待返回首页…" else "剩余 $remaining 颗，请在出珠口接取弹珠",
            fontSize = 13.sp,
            color = ColorTextSub,
        )
    }
}

/** 脉动圆点，用于「出珠进行中」视觉提示 */
@Composable
private fun PulsingDot() {
    // Alpha fades linearly from 0.3 to 1 over 600 ms and then reverses, so one full pulse takes
    // 1.2 s.
    val transition = rememberInfiniteTransition(label = "dot")
    val alpha by transition.animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "dotAlpha"
    )
    Box(
        modifier = Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(Color(0xFF1565C0).copy(alpha = alpha))
    )
}

// ── 出珠成功视图 ──
@Composable
private fun DispenseDoneView(actualBalls: Int, extraLine: String?) {
    // The count shown is whatever is passed in, and DispensingScreen passes plannedBalls, not a
    // measured count.
    Column(
        modifier = Modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(ColorSuccess.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "✓",
                fontSize = 38.sp,
                fontWeight = FontWeight.Bold,
                color = ColorSuccess,
            )
        }
        Text(
            text = "出珠成功",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = ColorSuccess,
        )
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ColorBadgeBg)
                .padding(horizontal = 28.dp, vertical = 12.dp),
        ) {
            Text(
                text = "本次出珠 $actualBalls 颗",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                color = ColorTextMain,
            )
        }
        // Only null hides this line; an empty string still adds an empty Text and its spacing.
        if (extraLine != null) {
            Text(text = extraLine, fontSize = 14.sp, color = ColorTextSub)
        }
        Text(
            text = "即将返回…",
            fontSize = 13.sp,
            color = ColorTextSub.copy(alpha = 0.8f),
        )
    }
}

// ── 出珠异常视图 ── 仅返回首页
@Composable
private fun DispenseFailedView(requestedBalls: Int, actualBalls: Int, reason: String, onExit: () -> Unit) {
    // The requested and actual counts are shown side by side so staff can see the shortfall.
    Column(
        modifier = Modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(ColorError.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "!",
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                color = ColorError,
            )
        }
        Text(
            text = "出珠异常",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = ColorError,
        )
        Text(
            text = "应出 $requestedBalls 颗，实出 $actualBalls 颗\n请联系工作人员处理",
            fontSize = 14.sp,
            color = ColorTextSub,
            textAlign = TextAlign.Center,
        )
        // A blank reason is omitted, so the layout has no empty line.
        if (reason.isNotBlank()) {
            Text(
                text = reason,
                fontSize = 12.sp,
                color = ColorTextSub.copy(alpha = 0.7f),
                textAlign = TextAlign.Center,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // This button is the view's only control, and it calls onExit directly.
        BeveledActionButton(
            "已知晓，返回",
            onExit,
            Modifier
                .width(200.dp)
                .height(56.dp),
        )
    }
}
