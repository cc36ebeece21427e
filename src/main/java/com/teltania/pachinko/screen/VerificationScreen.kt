/*
 * Runs the voucher-redemption kiosk flow as a phase machine: choose a platform, scan a code
 * through the serial scanner against a 30-second countdown, show progress while redeemVoucher
 * works, then hand off to DispensingScreen to pay out balls. Phase, order id, error text, ball
 * count and stock-prompt flag are held as State objects, so redeemVoucher can write them from its
 * coroutine and this screen redraws. Two AtomicBooleans keep a duplicate scan from starting a
 * second redemption and let only the first dispense outcome be recorded. When a resumable
 * verification transaction exists, the screen skips straight to dispensing. Phase changes also
 * decide whether the host UI is locked.
 */
package com.teltania.pachinko.screen

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleLeft
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.data.SerialScannerManager
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.VerificationConfigRepository
import com.teltania.pachinko.data.VerificationRecord
import com.teltania.pachinko.data.VerificationRecordRepository
import com.teltania.pachinko.data.VrStatus
import com.teltania.pachinko.ui.component.StockPromptDialog
import com.teltania.pachinko.ui.component.StockPromptMode

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These allow 10 attempts spaced 3000 ms apart, so about 30 s in all when every attempt waits the
 * full interval.
 */
internal const val VPOLL_INTERVAL_MS = 3000L
internal const val VPOLL_MAX_ATTEMPTS = 10
/**
 * The countdown starts from this value and loses one per second, and it is the divisor for the
 * countdown ring's fill.
 */
private const val VSCAN_TIMEOUT_SECONDS = 30

/**
 * Each entry holds a display name, a channel string and an icon; the channel string is what the
 * config filter matches and what goes into each VerificationRecord.
 */
private val ALL_PLATFORMS = listOf(
    Platform("美团", "17", com.teltania.pachinko.R.drawable.meituan),
    Platform("大众点评", "18", com.teltania.pachinko.R.drawable.dianping),
    Platform("抖音",   "113", com.teltania.pachinko.R.drawable.douyin)
)

// ─── Colors ──────────────────────────────────────────────────────────
private val VColorGold       = Color(0xFFE58A21)
private val VColorDarkText   = Color(0xFF1C1C1E)
private val VColorGrayText   = Color(0xFF8E8E93)
private val VColorBg         = Color(0xFFF5F5F5)
// 导航按钮：普通 / 主要 两档配色
private val VBtnNormalContainer = Color(0xFFFFF9EE)
/**
 * Each Base colour fills a layer drawn 6 dp below a nav button's face, so it shows as a raised
 * bottom edge.
 */
private val VBtnNormalBase      = Color(0xFFEFE2C8)
private val VBtnNormalBorder    = Color(0xFFE7D6B4)
private val VBtnNormalContent   = Color(0xFF6E6556)
private val VBtnPrimaryContainer = Color(0xFFFFF2D9)
private val VBtnPrimaryBase      = Color(0xFFFFD58C)
private val VBtnPrimaryBorder    = Color(0xFFFFC063)
private val VBtnPrimaryContent   = Color(0xFFE58A21)

// ─── 工具函数 ────────────────────────────────────────────────────────

/** 校验券码：非空且长度 ≥ 6 */
private fun isValidVoucherCode(code: String): Boolean = code.isNotBlank() && code.length >= 6

/** 生成订单号：HXQ{yyMMddHHmmss}{4位随机数} */
fun generateVoucherOrderId(): String {
    // Locale.US keeps the digits ASCII whatever the device locale is; at 14:05:09 on 3 March 2025
    // this would give "250303140509".
    val ts = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date())
    // The range 1000..9999 is inclusive, so the suffix always has four digits and the whole id is
    // "HXQ" plus 16 digits.
    val suffix = (1000..9999).random()
    return "HXQ$ts$suffix"
}

/** 6位以内全遮，超6位保留前4后2 */
fun maskVoucherCode(code: String): String = when {
    // For example, "12345678" becomes "1234****78", while any code of six characters or fewer
    // becomes "****", which hides even its length.
    code.length <= 6 -> "****"
    else -> "${code.take(4)}****${code.takeLast(2)}"
}

/** 核销记录只写入一次 */
internal fun writeRecordOnce(guard: AtomicBoolean, record: VerificationRecord) {
    // compareAndSet lets only the first caller flip false to true, so later calls write nothing
    // until something sets the guard back to false.
    if (guard.compareAndSet(false, true)) {
        VerificationRecordRepository.add(record)
    }
}

/**
 * onLockUi gets true in the SCANNING, EXCHANGING, POLLING and DISPENSING phases; onRecoveryExit
 * runs on every exit from dispensing; resumeRecordId, if given, picks which transaction to resume.
 */
@Composable
fun VerificationScreen(
    onLockUi: (Boolean) -> Unit = {},
    onRecoveryExit: () -> Unit = {},
    resumeRecordId: String? = null,          // 指定要恢复的交易记录 id
) {
    // Coroutines started on this scope are cancelled when the screen leaves composition, and that
    // includes the redemption launched after a scan.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The config is loaded once for each composition, so a change made while the screen is shown
    // only applies the next time it is entered.
    val config = remember { VerificationConfigRepository.load(context) }
    // Each known channel string is mapped to its show flag, and an entry with any other channel
    // stays visible; with no keys, the filtered list is built once.
    val platforms = remember {
        ALL_PLATFORMS.filter { platform ->
            when (platform.channel) {
                "17" -> config.showMeituan
                "18" -> config.showDianping
                "113" -> config.showDouyin
                else -> true
            }
        }
    }
    // The State object is kept next to the delegated var so the same value can be handed to
    // redeemVoucher, which writes it.
    val phaseState = remember { mutableStateOf(VPhase.SELECT_PLATFORM) }
    var phase by phaseState
    val selectedPlatformState = remember { mutableStateOf<Platform?>(null) }
    var selectedPlatform by selectedPlatformState
    var countdown by remember { mutableIntStateOf(VSCAN_TIMEOUT_SECONDS) }
    val verifiedPinballState = remember { mutableIntStateOf(0) }
    var verifiedPinball by verifiedPinballState
    val errorMsgState = remember { mutableStateOf<String?>(null) }
    var errorMsg by errorMsgState
    val orderIdState = remember { mutableStateOf("") }
    var orderId by orderIdState
    var voucherCode by remember { mutableStateOf("") }
    val showStockPromptState = remember { mutableStateOf(false) }
    var showStockPrompt by showStockPromptState
    // 新核销写入的交易记录 id，交给出珠页确认完成
    val pendingRecordId = remember { mutableStateOf<String?>(null) }

    // 扫码管理器
    val manager = remember { SerialScannerManager() }
    // 应用级发球管理器
    val payoutManager = remember { PachinkoApplication.instance.hub.payoutManager }

    // scanGuard：防止扫码重复回调；recordGuard：核销记录只写一次
    val scanGuard = remember { AtomicBoolean(false) }
    // Reset in onSelect; the same guard goes to redeemVoucher as recordWritten and to both
    // dispense callbacks, so the first of these to write wins.
    val recordGuard = remember { AtomicBoolean(false) }

    // 恢复场景：按 id 或自动查找待恢复的核销发球记录
    val record = remember(resumeRecordId) {
        // With an explicit id, only an active dispense in the VERIFICATION category is resumed; an
        // id that matches another category gives null, and the normal flow follows.
        if (resumeRecordId != null) {
            TransactionRepository.findActiveDispenseById(resumeRecordId)?.takeIf {
                it.category == TxCategory.VERIFICATION
            }
        } else {
            // With no id, the repository is asked for an active verification to resume.
            TransactionRepository.findActiveVerificationForResume()
        }
    }
    var dispenseMessage by remember { mutableStateOf<String?>(null) }

    // 恢复场景：record 非空时直接跳转发球页
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the jump happens only once per composition; the first
        // frame still draws SELECT_PLATFORM before this runs.
        if (record != null) {
            // The ball count comes from the stored transaction, while pendingRecordId stays null;
            // the resumed run gets its record through resumeRecord.
            verifiedPinball = record.totalBalls
            phase = VPhase.DISPENSING
        }
    }

    // 通知上层当前 UI 是否锁定
    LaunchedEffect(phase) {
        // Re-run on every phase change, so the host is unlocked only while SELECT_PLATFORM is
        // shown.
        onLockUi(phase == VPhase.SCANNING || phase == VPhase.EXCHANGING || phase == VPhase.POLLING || phase == VPhase.DISPENSING)
    }

    // 页面离开时停止扫码并解锁 UI
    DisposableEffect(Unit) {
        // manager.stop() suspends, so it is launched here, on the application scope: this
        // composition's scope is cancelled with it before the launch runs. onLockUi(false) runs
        // directly, so unlocking does not wait for the stop.
        onDispose {
            PachinkoApplication.instance.applicationScope.launch {
                manager.stop()
            }
            onLockUi(false)
        }
    }

    // 扫码倒计时（phase 切换时重启，超时返回平台选择）
    LaunchedEffect(phase) {
        // This effect restarts on every phase change: other phases return at once, and leaving
        // SCANNING cancels a running loop at its delay.
        if (phase != VPhase.SCANNING) return@LaunchedEffect
        // Reset on each entry to SCANNING, so a second attempt again gets the full 30 seconds.
        countdown = VSCAN_TIMEOUT_SECONDS
        try {
            // Ticks still happen during a fault but take nothing off, so the timeout stretches;
            // with no fault it ends after about 30 ticks of one second each.
            while (countdown > 0) {
                delay(1_000)
                // 机器异常时暂停倒计时
                if (!MachineFaultManager.isActive) countdown--
            }
            // 超时：停止扫码
            manager.stop()
            // The platform is cleared along with the phase, so the SCANNING branch never meets a
            // null platform once the phase has changed.
            selectedPlatform = null
            phase = VPhase.SELECT_PLATFORM
        } catch (_: CancellationException) { }
    }

    // The weighted Box takes whatever height the bottom bar leaves; in every phase except
    // SCANNING, where the bar is absent, it takes all of it.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            when (phase) {
                // Both guards are reset and the phase is set before the scanner starts, so a new
                // scan is accepted and the countdown is already running when codes begin to
                // arrive.
                VPhase.SELECT_PLATFORM -> VContentPlatformSelect(
                    platforms, errorMsg,
                    onSelect = { platform ->
                        selectedPlatform = platform
                        scanGuard.set(false)
                        recordGuard.set(false)
                        errorMsg = null
                        phase = VPhase.SCANNING
                        manager.start(
                            scope = scope,
                            onScanReceived = { code ->
                                Log.d("Verification", "扫码原始数据[${code.length}位]: ${maskVoucherCode(code)}")
                                if (!isValidVoucherCode(code)) {
                                    // Only the first 20 characters are logged, which keeps a long
                                    // garbage read from flooding the log.
                                    Log.w("Verification", "非法券码，忽略: ${code.take(20)}")
                                    return@start
                                }
                                if (scanGuard.compareAndSet(false, true)) {
                                    // The raw code is kept so the dispense callbacks can store its
                                    // masked form in the record.
                                    voucherCode = code
                                    // The stop is launched without waiting, so the switch to
                                    // EXCHANGING happens at once and cancels the countdown effect.
                                    scope.launch { manager.stop() }
                                    phase = VPhase.EXCHANGING
                                    // Launched on the composition scope, so redemption is
                                    // cancelled if the screen is disposed partway through.
                                    scope.launch {
                                        // From here on, redeemVoucher moves phase, order id, error,
                                        // record id and ball count through these states.
                                        redeemVoucher(
                                            platform = platform,
                                            raw = code,
                                            context = context,
                                            recordWritten = recordGuard,
                                            errorMsg = errorMsgState,
                                            phase = phaseState,
                                            currentOrderId = orderIdState,
                                            showInsufficientBallsDialog = showStockPromptState,
                                            selectedPlatform = selectedPlatformState,
                                            pendingRecordId = pendingRecordId,
                                            verifiedPinball = verifiedPinballState,
                                        )
                                    }
                                } else {
                                    Log.w("Verification", "扫码重复回调，已忽略")
                                }
                            }
                        )
                    },
                    onDismissError = { errorMsg = null }
                )
                // The !! relies on onSelect setting the platform before it moves the phase to
                // SCANNING, and on each exit from SCANNING clearing the two together.
                VPhase.SCANNING -> VContentScanning(
                    platform = selectedPlatform!!,
                    countdown = countdown
                )
                // EXCHANGING and POLLING use the same spinner layout and differ only in their
                // text.
                VPhase.EXCHANGING -> VContentProcessing(
                    title = "正在核销，请稍候…",
                    subtitle = "请勿离开，正在为您处理"
                )
                VPhase.POLLING -> VContentProcessing(
                    title = "正在确认核销结果…",
                    subtitle = "请稍候，马上就好"
                )
                // On a resumed run selectedPlatform, orderId and voucherCode are still empty, so
                // its record has a blank name and channel, an empty order id and the masked code
                // "****". On failure, refundBalls of 0 with verifiedPinball of 50 records 50,
                // while refundBalls of 30 records 30. onExit also calls onRecoveryExit after a
                // normal, non-resumed dispense.
                VPhase.DISPENSING -> DispensingScreen(
                    requestedBalls = verifiedPinball,
                    recordId = pendingRecordId.value,
                    extraLine = dispenseMessage,
                    resumeRecord = record,
                    onExit = {
                        selectedPlatform = null
                        phase = VPhase.SELECT_PLATFORM
                        onRecoveryExit()
                    },
                    onSuccess = {
                        // 发球成功写核销记录
                        writeRecordOnce(
                            recordGuard,
                            VerificationRecord(
                                platformName = selectedPlatform?.name ?: "",
                                channel = selectedPlatform?.channel ?: "",
                                orderId = orderId,
                                voucherCodeMasked = maskVoucherCode(voucherCode),
                                pinball = verifiedPinball,
                                status = VrStatus.SUCCESS,
                                errorMsg = null,
                            )
                        )
                    },
                    onFailure = { reason, refundBalls ->
                        // 发球失败写核销记录，数量优先取回调给出的值
                        writeRecordOnce(
                            recordGuard,
                            VerificationRecord(
                                platformName = selectedPlatform?.name ?: "",
                                channel = selectedPlatform?.channel ?: "",
                                orderId = orderId,
                                voucherCodeMasked = maskVoucherCode(voucherCode),
                                pinball = if (refundBalls > 0) refundBalls else verifiedPinball,
                                status = VrStatus.FAILED,
                                errorMsg = reason,
                            )
                        )
                    },
                )
            }
        }

        // SCANNING 阶段底部只有返回按钮，其余阶段不需要导航
        if (phase == VPhase.SCANNING) {
            // Here the stop is awaited before the platform and phase are cleared, so the scanning
            // view stays up until the scanner has stopped.
            VBottomBarBack(onBack = {
                scope.launch {
                    manager.stop()
                    selectedPlatform = null
                    phase = VPhase.SELECT_PLATFORM
                }
            })
        }
    }

    // 弹珠不足提示弹窗
    if (showStockPrompt) {
        // This dialog is drawn outside the Column, so it overlays whatever phase is showing;
        // redeemVoucher turns it on through showStockPromptState.
        StockPromptDialog(
            mode = StockPromptMode.INSUFFICIENT,
            title = "弹珠不足",
            message = "请联系工作人员",
            onDismiss = { showStockPrompt = false }
        )
    }
}

// ─── Content ─────────────────────────────────────────────────────────

@Composable
private fun VContentPlatformSelect(
    platforms: List<Platform>,
    errorMsg: String?,
    onSelect: (Platform) -> Unit,
    onDismissError: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VColorBg)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "选择核销平台",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            textAlign = TextAlign.Center,
            color = VColorDarkText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        // When config hides every platform, a hint is shown in place of the grid.
        if (platforms.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无可用平台\n请在管理配置中启用平台",
                    color = VColorGrayText,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Two fixed columns: three platforms give one full row and a second row with a
                // single card in the left cell.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(platforms) { platform ->
                        VPlatformCard(
                            platform = platform,
                            onClick = { onSelect(platform) }
                        )
                    }
                }
            }
        }
    }
    // The dialog is drawn after the Column so it sits on top of it; a tap outside and the button
    // both clear errorMsg through onDismissError.
    if (errorMsg != null) {
        AlertDialog(
            onDismissRequest = onDismissError,
            confirmButton = { TextButton(onClick = onDismissError) { Text("确定") } },
            title = { Text("提示") },
            text = { Text(errorMsg) }
        )
    }
}

@Composable
internal fun VPlatformCard(platform: Platform, onClick: () -> Unit) {
    // clickable comes before padding, so the whole card, padding included, responds to a tap.
    Column(
        modifier = Modifier
            .wrapContentHeight()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(id = platform.iconRes),
            contentDescription = platform.name,
            modifier = Modifier.size(72.dp)
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = platform.name,
            color = VBtnNormalContent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun VContentScanning(platform: Platform, countdown: Int) {
    // This is the fraction of time left, for example 15 seconds gives 15 / 30 = 0.5 of the ring.
    val progress = countdown.toFloat() / VSCAN_TIMEOUT_SECONDS.toFloat()
    // The 900 ms tween is shorter than the one-second tick, so each step ends before the next
    // value arrives.
    val animatedProgress = animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 900),
        label = "vCountdownProgress"
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VColorBg),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = Icons.Default.QrCodeScanner,
                contentDescription = "扫码",
                modifier = Modifier.size(96.dp),
                tint = VColorGold
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "请出示 ${platform.name} 核销券码",
                color = VColorDarkText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "将券码对准设备扫码头",
                color = VColorGrayText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        // 右上角倒计时圆环
        VCountdownBadge(
            secondsLeft = countdown,
            progress = animatedProgress.value,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
        )
    }
}

@Composable
private fun VCountdownBadge(secondsLeft: Int, progress: Float, modifier: Modifier = Modifier) {
    // The ring and the seconds number share the same centre, with the number on top.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The lambda form of progress lets the indicator read the animated value when it draws.
        CircularProgressIndicator(
            progress = { progress },
            modifier = Modifier.size(56.dp),
            color = VColorGold,
            strokeWidth = 4.dp,
            trackColor = VColorGold.copy(alpha = 0.18f)
        )
        Text(
            text = "$secondsLeft",
            color = VColorDarkText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun VContentProcessing(title: String, subtitle: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VColorBg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(64.dp),
            color = VColorGold,
            strokeWidth = 5.dp
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(
            text = title,
            color = VColorDarkText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = subtitle,
            color = VColorGrayText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

// ─── Bottom nav bars ──────────────────────────────────────────────────

@Composable
private fun VBottomBarBack(onBack: () -> Unit) {
    // The single button takes half the row's width and is centred.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        VNavButton(
            icon = Icons.Filled.ArrowCircleLeft,
            label = "返 回",
            isPrimary = false,
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(0.5f)
        )
    }
}

@Composable
private fun VNavButton(
    icon: ImageVector,
    label: String,
    isPrimary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One isPrimary flag chooses all four colours from the same palette, so the face, base, border
    // and content always match.
    val containerColor = if (isPrimary) VBtnPrimaryContainer else VBtnNormalContainer
    val bottomColor = if (isPrimary) VBtnPrimaryBase else VBtnNormalBase
    val borderColor = if (isPrimary) VBtnPrimaryBorder else VBtnNormalBorder
    val contentColor = if (isPrimary) VBtnPrimaryContent else VBtnNormalContent
    val shape = RoundedCornerShape(14.dp)
    // Only this outer Box sets the 74 dp height; both layers inside fill it through
    // matchParentSize.
    Box(
        modifier = modifier
            .height(74.dp)
    ) {
        // Declared first, so it is drawn under the face; offset moves only where it draws and not
        // the layout, so 6 dp of the base shows below the face.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 6.dp)
                .clip(shape)
                .background(bottomColor)
        )
        // shadow comes before clip so the shadow is not cut off, and clickable comes after clip so
        // the ripple stays inside the rounded shape.
        Box(
            modifier = Modifier
                .matchParentSize()
                .shadow(4.dp, shape)
                .clip(shape)
                .background(containerColor)
                .border(1.dp, borderColor, shape)
                .clickable(onClick = onClick)
        ) {
            // 顶部高光层
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.White.copy(alpha = 0.2f), Color.Transparent)
                        )
                    )
            )
            // The icon and label are centred in the face, with padding that keeps them away from
            // the rounded border.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(22.dp),
                    tint = contentColor
                )
                Text(
                    text = label,
                    color = contentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
