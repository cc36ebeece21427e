/*
 * Runs the purchase of one pinball package on a kiosk screen, moving through idle, scanning,
 * paying and dispensing phases held in Compose state. Buying starts the serial scanner; the first
 * WeChat or Alipay code it reads goes to the pay call, and the order is persisted to
 * PendingOrderRepository before polling confirms it. A confirmed order becomes a TransactionRecord
 * and hands over to DispensingScreen. In resume mode the screen opens straight into dispensing
 * with a record looked up from TransactionRepository, and leaves if none is found. The private
 * helpers below lay out each phase's content and bottom bar.
 */
package com.teltania.pachinko.screen

import android.content.Context
import android.util.Log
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleLeft
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.MachineFaultManager
import com.teltania.pachinko.data.PendingOrderRepository
import com.teltania.pachinko.data.SerialScannerManager
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.TxPayMethod
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.data.net.PinballBuyItem
import com.teltania.pachinko.data.net.TokenManager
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
 * Button palette: the Selected set styles the primary button and the Normal set styles the
 * secondary one, each split into face, depth edge, border and icon/text colors.
 */
private val BtnSelectedContainer = Color(0xFFFFF2D9)
private val BtnSelectedBase = Color(0xFFFFD58C)
private val BtnSelectedBorder = Color(0xFFFFC063)
private val BtnSelectedContent = Color(0xFFE58A21)
private val BtnNormalContainer = Color(0xFFFFF9EE)
private val BtnNormalBase = Color(0xFFEFE2C8)
private val BtnNormalBorder = Color(0xFFE7D6B4)
private val BtnNormalContent = Color(0xFF6E6556)
private val ColorGold = Color(0xFFE58A21)
private val ColorDarkText = Color(0xFF1C1C1E)
private val ColorGrayText = Color(0xFF8E8E93)
private val ColorBg = Color(0xFFF5F5F5)

/**
 * Polling makes at most 10 order queries 3 s apart, so about 30 s of waiting, and scanning gives
 * up after 60 counted seconds.
 */
private const val MAX_POLL_ATTEMPTS    = 10
private const val POLL_INTERVAL_MS     = 3_000L
private const val SCAN_TIMEOUT_SECONDS = 60

/**
 * Matches the whole string only: a WeChat code is a prefix from 10 to 15 plus 16 digits, so 18
 * digits in all; an Alipay code is a prefix from 25 to 30 plus 14 to 22 digits, so 16 to 24
 * digits.
 */
private val WECHAT_PAY_REGEX = Regex("^(10|11|12|13|14|15)\\d{16}$")
private val ALIPAY_PAY_REGEX  = Regex("^(25|26|27|28|29|30)\\d{14,22}$")

/**
 * WeChat is tested first, though the two prefix ranges never overlap; for example
 * "134567890123456789" gives WECHAT, while letters, spaces or a wrong length give UNKNOWN.
 */
private fun detectPayCode(raw: String): PayCodeType = when {
    WECHAT_PAY_REGEX.matches(raw) -> PayCodeType.WECHAT
    ALIPAY_PAY_REGEX.matches(raw)  -> PayCodeType.ALIPAY
    else                           -> PayCodeType.UNKNOWN
}

/**
 * Whole amounts drop the decimals and the rest keep two places, for example 12.0 gives "12" and
 * 12.5 gives "12.50"; Locale.US keeps a dot as the separator on every device locale.
 */
internal fun formatPrice(price: Double): String {
    return if (price == Math.floor(price)) price.toInt().toString()
    else String.format(Locale.US, "%.2f", price)
}

/**
 * Builds an order id from the last six characters of the colon-stripped MAC, a 14-digit local
 * timestamp, four hex digits from the clock and a random number from 1000 to 9999; a twelve-digit
 * MAC gives a 28-character id, and a shorter MAC gives a shorter one.
 */
internal fun generateOrderId(): String {
    val macFragment = TokenManager.deviceMac
        .replace(":", "")
        .takeLast(6)
        .uppercase()
    val ts = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
    // Keeps the low 16 bits of nanoTime as upper-case hex padded to four places, so 0x1A becomes
    // "001A".
    val rnd = (System.nanoTime() and 0xFFFF).toString(16).uppercase().padStart(4, '0')
    return "$macFragment$ts$rnd${(1000..9999).random()}"
}

/**
 * Returns true on the first successful query and false on a hard failure or after all attempts;
 * each query sends a fresh local timestamp as busydate.
 */
private suspend fun pollOrder(orderId: String, thirdOrderId: String): Boolean {
    repeat(MAX_POLL_ATTEMPTS) {
        val body = ApiService.queryPinballOrder(
            orderId      = orderId,
            orderNo      = thirdOrderId,
            busydate     = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        )
        when (body) {
            is ApiResult.Success -> return true
            is ApiResult.Failure -> {
                // Only failure code 999 leads to another query after the interval; any other code
                // stops polling at once.
                if (body.code != 999) {
                    Log.e("PurchaseDetail", "pinball_order 失败 code=${body.code} msg=${body.message}")
                    return false
                }
                delay(POLL_INTERVAL_MS)
            }
            is ApiResult.NetworkError -> {
                Log.w("PurchaseDetail", "pinball_order 网络抖动，继续轮询", body.cause)
                delay(POLL_INTERVAL_MS)
            }
        }
    }
    // Reached after 10 non-final replies, either 999 failures or network errors.
    return false
}

/**
 * Full purchase flow for one package. With resumeMode the screen skips payment and resumes
 * dispensing: a null resumeRecordId looks up any active purchase, and a given id must name a
 * GUEST_BUY record. Any other record, or none, sends the user back after reconciling pending
 * orders.
 */
@Composable
fun PurchaseDetailScreen(
    item: PinballBuyItem,
    onBack: () -> Unit,
    resumeMode: Boolean = false,
    resumeRecordId: String? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Resume starts in DISPENSING so no payment UI flashes before the dispensing screen takes
    // over.
    var phase         by remember { mutableStateOf(if (resumeMode) DetailPhase.DISPENSING else DetailPhase.IDLE) }
    var countdown     by remember { mutableIntStateOf(SCAN_TIMEOUT_SECONDS) }
    // Keyed on the resume arguments, so the lookup runs once per distinct pair and not on every
    // recomposition.
    val pendingRecord = remember(resumeMode, resumeRecordId) {
        if (!resumeMode) null
        else if (resumeRecordId == null) TransactionRepository.findActivePurchaseForResume()
        else TransactionRepository.findActiveDispenseById(resumeRecordId)
            ?.takeIf { it.category == TxCategory.GUEST_BUY }
    }
    // Leaves when a resume finds no record to continue; reconcileCompleted runs first, before
    // onBack.
    LaunchedEffect(resumeMode, pendingRecord) {
        if (resumeMode && pendingRecord == null) {
            PendingOrderRepository.reconcileCompleted(context)
            onBack()
        }
    }
    // Set by the first accepted scan and cleared when a new scan starts; the scanner can report
    // one code more than once.
    val scanSubmitted = remember { AtomicBoolean(false) }
    var showStockPrompt   by remember { mutableStateOf(false) }
    var pendingRecordId   by remember { mutableStateOf<String?>(null) }
    // One scanner instance lives as long as this composition; it is stopped on disposal, on
    // timeout, on back and after a valid scan.
    val scanner = remember { SerialScannerManager() }

    // ── 进入页面时打印完整套餐信息 ──
    LaunchedEffect(item) {
        // Runs once for each distinct item, logging the raw fields beside their parsed values so
        // parsing mismatches show up in logcat.
        Log.d("PurchaseDetail", "══════════════════════════════════════════")
        Log.d("PurchaseDetail", "📦 套餐基本信息")
        Log.d("PurchaseDetail", "  id             = ${item.id}")
        Log.d("PurchaseDetail", "  name           = ${item.name}")
        Log.d("PurchaseDetail", "  price          = ${item.price}  (→ ${item.priceDouble})")
        Log.d("PurchaseDetail", "  pinball        = ${item.pinball}  (→ ${item.pinballInt})")
        Log.d("PurchaseDetail", "  discount       = ${item.discount}")
        Log.d("PurchaseDetail", "  voucher_amount = ${item.voucherAmount}  (→ ${item.voucherAmountDouble})")
        Log.d("PurchaseDetail", "  package_id     = ${item.packageId}")
        Log.d("PurchaseDetail", "  limitation     = type=${item.limitationType}  num=${item.limitationNum}")
        Log.d("PurchaseDetail", "  show_seq       = ${item.showSeq}")
        Log.d("PurchaseDetail", "──────────────────────────────────────────")
        Log.d("PurchaseDetail", "📋 套餐明细 list.size = ${item.list.size}")
        if (item.list.isEmpty()) {
            Log.d("PurchaseDetail", "  ⚠️ list 为空")
        } else {
            item.list.forEachIndexed { i, sub ->
                Log.d("PurchaseDetail", "  [$i] id=${sub.id}  type=${sub.type}  name=${sub.name}  num=${sub.num}(→${sub.numInt})")
            }
        }
        Log.d("PurchaseDetail", "══════════════════════════════════════════")
    }

    // scanner.stop suspends, so it is launched rather than called directly in onDispose; on the
    // application scope, since this composition's scope is cancelled with it before the launch runs.
    DisposableEffect(Unit) { onDispose { PachinkoApplication.instance.applicationScope.launch { scanner.stop() } } }

    // Restarts on every phase change but works only in SCANNING, resetting the countdown to 60
    // each time. Leaving SCANNING cancels this coroutine inside delay, and the catch ends it
    // quietly.
    LaunchedEffect(phase) {
        if (phase != DetailPhase.SCANNING) return@LaunchedEffect
        countdown = SCAN_TIMEOUT_SECONDS
        try {
            while (countdown > 0) {
                delay(1_000L)
                // 机器故障预警期间暂停读秒（不属于操作超时）
                if (!MachineFaultManager.isActive) countdown--
            }
            // Timeout path: with no fault active, 60 ticks of one second end here and the screen
            // closes.
            scanner.stop()
            onBack()
        } catch (e: CancellationException) {
            // 离开扫码阶段时读秒被取消，直接结束
        }
    }

    // ────────────────────────────────────────────
    // 购买流程：pinball_in（支付） + pinball_order（轮询确认）
    // ────────────────────────────────────────────
    fun doPurchase(codeStr: String, type: PayCodeType) {
        // Set before launching, so the bottom bar vanishes and the spinner shows while the network
        // call is still starting.
        phase = DetailPhase.PAYING

        scope.launch {
            // A local id is made first, so even if the pay call gets no reply there is an id to
            // persist and query.
            val orderId = generateOrderId()
            val (nonBlankOrderId, thirdOrderId) = when (val inResult = ApiService.purchasePinball(
                orderId   = orderId,
                buyId     = item.id,
                payCode   = codeStr,
                busydate  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            )) {
                is ApiResult.Success -> {
                    val body = inResult.data
                    // Prefers the server's order id, falling back to the local one when the reply
                    // leaves it blank.
                    val nonBlank = body.orderId.ifBlank { orderId }
                    PendingOrderRepository.save(
                        context,
                        PendingOrderRepository.PendingOrder(
                            orderId      = nonBlank,
                            orderNo      = body.orderNo,
                            buyId        = item.id,
                            packageName  = item.name,
                            pinball      = item.pinballInt,
                            payCode      = codeStr,
                            payCodeType  = type.name,
                            stage        = PendingOrderRepository.Stage.AWAITING_CONFIRM,
                            updatedAt    = System.currentTimeMillis()
                        )
                    )
                    Pair(nonBlank, body.orderNo)
                }

                is ApiResult.Failure -> {
                    Log.e("PurchaseDetail", "pinball_in 失败 code=${inResult.code} msg=${inResult.message}")
                    // A definite payment failure persists nothing, so there is no pending order to
                    // query or reconcile later.
                    phase = DetailPhase.IDLE
                    onBack()
                    return@launch
                }

                is ApiResult.NetworkError -> {
                    // The charge may or may not have gone through, so the order is saved with the
                    // local id and an empty orderNo and polled like a normal reply, not abandoned.
                    Log.w("PurchaseDetail", "pinball_in 网络异常，转入幂等查询保护", inResult.cause)
                    PendingOrderRepository.save(
                        context,
                        PendingOrderRepository.PendingOrder(
                            orderId      = orderId,
                            orderNo      = "",
                            buyId        = item.id,
                            packageName  = item.name,
                            pinball      = item.pinballInt,
                            payCode      = codeStr,
                            payCodeType  = type.name,
                            stage        = PendingOrderRepository.Stage.AWAITING_CONFIRM,
                            updatedAt    = System.currentTimeMillis()
                        )
                    )
                    // An empty third-party number goes to pollOrder as is and later becomes a null
                    // apiOrderNo.
                    Pair(orderId, "")
                }
            }

            // Suspends for up to about 30 s while the PAYING spinner stays on screen.
            val confirmed = pollOrder(nonBlankOrderId, thirdOrderId)

            if (confirmed) {
                // UNKNOWN cannot reach here because onScanResult drops unknown codes, but the when
                // must be exhaustive.
                val payMethod = when (type) {
                    PayCodeType.WECHAT  -> TxPayMethod.WECHAT
                    PayCodeType.ALIPAY  -> TxPayMethod.ALIPAY
                    PayCodeType.UNKNOWN -> TxPayMethod.NONE
                }
                // Converts yuan to integer cents, for example 12.5 becomes 1250; rounded, since 19.9 * 100
                // is 1989.99… in binary floating point.
                val amountCents = Math.round(item.priceDouble * 100).toInt()
                // The transaction record is written only after confirmation and marked SUCCESS.
                val recordId = TransactionRepository.create(
                    TransactionRecord(
                        category       = TxCategory.GUEST_BUY,
                        packageId      = item.id,
                        packageName    = item.name,
                        amountFen      = amountCents,
                        payMethod      = payMethod,
                        apiOrderId     = nonBlankOrderId,
                        apiOrderNo     = thirdOrderId.ifBlank { null },
                        apiStatus      = TxApiStatus.SUCCESS,
                        totalBalls     = item.pinballInt
                    )
                )
                // Set before the phase change, so DispensingScreen already has the record id when
                // it first composes.
                pendingRecordId = recordId

                // The pending order moves to DISPENSING before the UI does, so a restart from here
                // sees a confirmed order.
                PendingOrderRepository.updateStage(context, PendingOrderRepository.Stage.DISPENSING)
                phase = DetailPhase.DISPENSING
            } else {
                // The pending order stays saved at AWAITING_CONFIRM, so its state can still be
                // settled later.
                Log.e("PurchaseDetail", "订单未确认（轮询失败/超时），保留持久化记录")
                phase = DetailPhase.IDLE
                onBack()
            }
        }
    }

    // Scanner callback. Unknown codes are ignored and scanning and the countdown simply go on; the
    // first valid code wins.
    fun onScanResult(raw: String) {
        val type = detectPayCode(raw)
        if (type == PayCodeType.UNKNOWN) return
        // compareAndSet lets exactly one valid code through even if callbacks arrive back to back.
        if (!scanSubmitted.compareAndSet(false, true)) {
            Log.w("PurchaseDetail", "扫码重复回调，已忽略: ${raw.take(8)}…")
            return
        }
        // Stopping suspends, so it runs in its own coroutine while the purchase starts at once.
        scope.launch { scanner.stop() }
        doPurchase(raw, type)
    }

    // The flag is cleared before the scanner starts, so a new round cannot be blocked by the
    // previous round's accepted code.
    fun startScanning() {
        scanSubmitted.set(false)
        phase = DetailPhase.SCANNING
        // The scanner runs in this composition's scope, so it does not outlive the screen.
        scanner.start(scope, onScanReceived = { raw -> onScanResult(raw) })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The content area takes all height left over by the bottom bar, which has no bar in
        // PAYING or DISPENSING.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (phase) {
                DetailPhase.IDLE       -> DetailContentIdle(item)
                DetailPhase.SCANNING   -> DetailContentScanning(countdown)
                DetailPhase.PAYING     -> DetailContentPaying()
                // Draws nothing for a failed resume, since the effect above is already leaving and
                // there is no record to dispense.
                DetailPhase.DISPENSING -> if (!(resumeMode && pendingRecord == null)) DispensingScreen(
                    requestedBalls   = item.pinballInt,
                    recordId         = pendingRecordId,
                    resumeRecord     = pendingRecord,
                    onExit           = onBack
                )
            }
        }

        when (phase) {
            // The phase check drops a second tap that lands before recomposition removes the bar.
            DetailPhase.IDLE -> DetailBottomBarIdle(
                onBuy  = { if (phase == DetailPhase.IDLE) startScanning() },
                onBack = onBack
            )
            // The scanner is stopped before navigating back, and both run in a coroutine because
            // stop suspends.
            DetailPhase.SCANNING -> DetailBottomBarSingle(
                onBack = { scope.launch { scanner.stop(); onBack() } }
            )
            // PAYING / DISPENSING 由内容区展示进度，不显示导航栏
            DetailPhase.PAYING, DetailPhase.DISPENSING -> Unit
        }
    }

    // The dialog closes only through its own dismiss, which clears the flag.
    if (showStockPrompt) {
        StockPromptDialog(
            mode              = StockPromptMode.INSUFFICIENT,
            title             = "弹珠不足",
            message           = "请联系工作人员",
            onDismiss         = { showStockPrompt = false }
        )
    }
}

/**
 * Scrollable summary shown in IDLE: title, price card, ball count, an optional voucher row and an
 * optional list of sub-items.
 */
@Composable
private fun DetailContentIdle(item: PinballBuyItem) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorBg)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement   = Arrangement.spacedBy(16.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // A blank name falls back to the package id, so the title is never empty.
        Text(
            text       = item.name.ifBlank { "套餐 ${item.id}" },
            color      = ColorDarkText,
            fontSize   = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign  = TextAlign.Center,
            modifier   = Modifier.fillMaxWidth()
        )

        Card(
            modifier  = Modifier.fillMaxWidth(),
            shape     = RoundedCornerShape(16.dp),
            colors    = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                modifier            = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier              = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment     = Alignment.Bottom
                ) {
                    Text("¥", color = ColorGold, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 8.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    // The price uses formatPrice, so 12.0 shows as "12" and 12.5 as "12.50".
                    Text(formatPrice(item.priceDouble),
                        color = ColorGold, fontSize = 56.sp, fontWeight = FontWeight.ExtraBold)
                }

                HorizontalDivider(color = Color(0xFFF0EDE6))

                DetailInfoRow("弹珠总数", "${item.pinballInt} 颗")

                // Shown only for a positive voucher, and the value is cut to whole yuan, so 5.8
                // shows "¥5".
                if (item.voucherAmountDouble > 0) {
                    DetailInfoRow(
                        label = "代金券抵扣",
                        value = "¥${item.voucherAmountDouble.toInt()}"
                    )
                }

                // 套餐明细列表（子菜单）
                if (item.list.isNotEmpty()) {
                    HorizontalDivider(color = Color(0xFFF0EDE6))
                    Text(
                        text       = "套餐明细",
                        color      = ColorGrayText,
                        fontSize   = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // One row per sub-item, with the same id fallback for a blank name.
                    item.list.forEach { sub ->
                        DetailInfoRow(
                            label = sub.name.ifBlank { "子项 ${sub.id}" },
                            value = "${sub.numInt} 颗"
                        )
                    }
                }

            }
        }
    }
}

/**
 * Puts the label at the left edge and the value at the right edge of a full-width row.
 */
@Composable
private fun DetailInfoRow(label: String, value: String) {
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Text(label, color = ColorGrayText, fontSize = 15.sp)
        Text(value, color = ColorDarkText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Stateless scanning prompt; it shows the countdown passed in and updates each time the parent's
 * countdown changes.
 */
@Composable
private fun DetailContentScanning(countdown: Int) {
    Column(
        modifier            = Modifier.fillMaxSize().background(ColorBg).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            imageVector        = Icons.Filled.QrCodeScanner,
            contentDescription = "扫码",
            modifier           = Modifier.size(96.dp),
            tint               = ColorGold
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text("请出示微信或支付宝付款码", color = ColorDarkText, fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(8.dp))
        Text("将付款码对准设备扫码头", color = ColorGrayText, fontSize = 14.sp,
            textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(32.dp))
        Text("剩余 $countdown 秒", color = BtnNormalContent, fontSize = 16.sp,
            fontWeight = FontWeight.Medium)
    }
}

/**
 * Spinner shown for the whole pay-and-poll stretch, which can last about 30 s.
 */
@Composable
private fun DetailContentPaying() {
    Column(
        modifier            = Modifier.fillMaxSize().background(ColorBg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(
            modifier    = Modifier.size(64.dp),
            color       = ColorGold,
            strokeWidth = 5.dp
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text("正在处理支付，请稍候…", color = ColorDarkText, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(6.dp))
        Text("正在确认订单状态，请勿离开", color = ColorGrayText, fontSize = 13.sp)
    }
}

/**
 * Back and Buy side by side, each weighted 1f so the two split the width evenly.
 */
@Composable
private fun DetailBottomBarIdle(onBuy: () -> Unit, onBack: () -> Unit) {
    Row(
        modifier              = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment     = Alignment.Top
    ) {
        DetailNavButton(
            icon     = Icons.Filled.ArrowCircleLeft,
            label    = "返 回",
            isPrimary = false,
            onClick  = onBack,
            modifier = Modifier.weight(1f)
        )
        DetailNavButton(
            icon     = Icons.Filled.Paid,
            label    = "购 买",
            isPrimary = true,
            onClick  = onBuy,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * A single Back button half the row wide and centred, used while scanning.
 */
@Composable
fun DetailBottomBarSingle(onBack: () -> Unit) {
    Row(
        modifier              = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment     = Alignment.Top
    ) {
        DetailNavButton(
            icon      = Icons.Filled.ArrowCircleLeft,
            label     = "返 回",
            isPrimary  = false,
            onClick   = onBack,
            modifier  = Modifier.fillMaxWidth(0.5f)
        )
    }
}

/**
 * Raised button drawn from layers: a depth slab, a face with shadow and border, a gloss gradient,
 * then the icon and label. Disabled buttons dim every color to 40% alpha and stop taking clicks.
 */
@Composable
private fun DetailNavButton(
    icon      : ImageVector,
    label     : String,
    isPrimary : Boolean,
    onClick   : () -> Unit,
    enabled   : Boolean  = true,
    modifier  : Modifier = Modifier
) {
    val shape = RoundedCornerShape(14.dp)

    // Each color is chosen by enabled, then by isPrimary, with disabled variants at 0.4 alpha of
    // the same hue.
    val cardBg     = if (enabled) if (isPrimary) BtnSelectedContainer else BtnNormalContainer
                     else if (isPrimary) BtnSelectedContainer.copy(alpha = 0.4f) else BtnNormalContainer.copy(alpha = 0.4f)
    val depthColor = if (enabled) if (isPrimary) BtnSelectedBase else BtnNormalBase
                     else if (isPrimary) BtnSelectedBase.copy(alpha = 0.4f) else BtnNormalBase.copy(alpha = 0.4f)
    val strokeColor = if (enabled) if (isPrimary) BtnSelectedBorder else BtnNormalBorder
                      else if (isPrimary) BtnSelectedBorder.copy(alpha = 0.4f) else BtnNormalBorder.copy(alpha = 0.4f)
    val iconColor  = if (enabled) if (isPrimary) BtnSelectedContent else BtnNormalContent
                     else if (isPrimary) BtnSelectedContent.copy(alpha = 0.4f) else BtnNormalContent.copy(alpha = 0.4f)

    val btnHeight  = 74.dp

    // The outer box sets the 74 dp height and takes the clicks, so taps anywhere on the layers
    // count.
    Box(
        modifier = modifier
            .height(btnHeight)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Depth slab moved 5 dp down; offset does not change layout, so it peeks out below the
        // face as a thick bottom edge.
        Box(modifier = Modifier.matchParentSize().offset(y = 5.dp).clip(shape).background(depthColor))
        // The face sits over the slab; the shadow is drawn before clip, and clip = false on it
        // lets the shadow spread outside the shape.
        Box(
            modifier = Modifier
                .matchParentSize()
                .offset(y = 0.dp)
                .shadow(elevation = if (isPrimary) 8.dp else 3.dp, shape = shape, clip = false)
                .clip(shape)
                .background(cardBg)
                .border(1.dp, strokeColor, shape)
        ) {
            // Top-down white gloss fading out; a disabled primary gets 0.26 × 0.4 = 0.104 alpha.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = (if (isPrimary) 0.26f else 0.12f) * (if (enabled) 1f else 0.4f)),
                                Color.Transparent
                            )
                        )
                    )
            )
            Column(
                modifier            = Modifier.matchParentSize().padding(horizontal = 6.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = iconColor)
                Text(
                    text       = label,
                    color      = iconColor,
                    fontSize   = 12.sp,
                    fontWeight = if (isPrimary) FontWeight.SemiBold else FontWeight.Medium
                )
            }
        }
    }
}
