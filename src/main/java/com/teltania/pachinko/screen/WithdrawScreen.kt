package com.teltania.pachinko.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.SerialScannerManager
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxCategory
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.data.net.MemberInfo
import com.teltania.pachinko.ui.component.BeveledActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

// 配色（与购珠、核销页一致）
private val MColorGold     = Color(0xFFE58A21)
private val MColorDarkText = Color(0xFF1C1C1E)
private val MColorGrayText = Color(0xFF8E8E93)
private val MColorBg       = Color(0xFFF5F5F5)
private val MColorSuccess  = Color(0xFF2E7D32)
private val MColorError    = Color(0xFFD32F2F)
private val MBtnNormalContainer = Color(0xFFFFF9EE)
private val MBtnNormalContent   = Color(0xFF6E6556)

/** 登录前与登录失败时会员未进入，其余阶段锁定底部导航。 */
private val WITHDRAW_LOGGED_OUT = setOf(WithdrawPhase.SCANNING, WithdrawPhase.LOGGING_IN, WithdrawPhase.LOGIN_FAILED)

/** 业务时间：yyyy-MM-dd HH:mm:ss */
internal fun memberBusyDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

@Composable
fun WithdrawScreen(
    onLoggedInChanged: (Boolean) -> Unit,
    resumeRecordId: String? = null,          // 指定要恢复的取珠记录 id
) {
    val scope = rememberCoroutineScope()
    val scanner = remember { SerialScannerManager() }
    // 恢复场景：按 id 或自动查找未完成的取珠记录，有则直接进入出珠
    var resumeRecord by remember(resumeRecordId) {
        mutableStateOf(
            if (resumeRecordId != null) TransactionRepository.findActiveDispenseById(resumeRecordId)
                ?.takeIf { it.category == TxCategory.MEMBER_TAKE }
            else TransactionRepository.findActiveWithdrawForResume()
        )
    }
    val phaseState = remember { mutableStateOf(if (resumeRecord != null) WithdrawPhase.DISPENSING else WithdrawPhase.SCANNING) }
    var phase by phaseState
    val memberInfoState = remember { mutableStateOf<MemberInfo?>(null) }
    val loginErrorMsgState = remember { mutableStateOf("") }
    var quantity by remember { mutableIntStateOf(1) }
    var recordId by remember { mutableStateOf<String?>(null) }
    var apiErrorMsg by remember { mutableStateOf("") }
    var memberBalance by remember { mutableStateOf<Int?>(null) }
    // 每次扫码会话只接受一个会员码
    val scanGuard = remember { AtomicBoolean(false) }

    // 停止扫码放在应用 scope：本组合的 scope 随页面离开先被取消
    DisposableEffect(Unit) { ScannerDisposeEffect(PachinkoApplication.instance.applicationScope, scanner) }

    // 通知上层会员是否已登录（锁定导航）
    val loggedIn = phase !in WITHDRAW_LOGGED_OUT
    DisposableEffect(loggedIn) {
        onLoggedInChanged(loggedIn)
        LoggedInDisposeEffect(onLoggedInChanged)
    }

    // 进入扫码阶段时启动扫码头
    LaunchedEffect(phase) {
        if (phase != WithdrawPhase.SCANNING) return@LaunchedEffect
        scanGuard.set(false)
        scanner.start(scope, onScanReceived = { raw ->
            if (!scanGuard.compareAndSet(false, true)) return@start
            scope.launch { scanner.stop() }
            phase = WithdrawPhase.LOGGING_IN
            scope.launch { loginAndRecord(raw.trim(), memberInfoState, loginErrorMsgState, phaseState) }
        })
    }

    // 退出登录，回到扫码
    fun reset() {
        memberInfoState.value = null
        resumeRecord = null
        recordId = null
        memberBalance = null
        quantity = 1
        phase = WithdrawPhase.SCANNING
    }

    // 先建取珠记录，再请求 pinball_out，成功后出珠
    fun doWithdraw(info: MemberInfo, count: Int) {
        phase = WithdrawPhase.API_REQUESTING
        scope.launch {
            val rid = TransactionRepository.create(
                TransactionRecord(category = TxCategory.MEMBER_TAKE, memberId = info.id, memberName = info.name, totalBalls = count)
            )
            val orderId = generateOrderId()
            when (val result = ApiService.withdrawPinball(orderId, info.id, count, memberBusyDate())) {
                is ApiResult.Success -> {
                    TransactionRepository.updateApi(rid, apiOrderId = result.data.orderId.ifBlank { orderId }, apiStatus = TxApiStatus.SUCCESS)
                    memberBalance = result.data.memberPinballInt
                    recordId = rid
                    phase = WithdrawPhase.DISPENSING
                }
                else -> {
                    val msg = (result as? ApiResult.Failure)?.message ?: "网络异常，请稍后重试"
                    TransactionRepository.updateApi(rid, apiOrderId = orderId, apiStatus = TxApiStatus.FAILED, apiError = msg)
                    apiErrorMsg = msg
                    phase = WithdrawPhase.API_FAILED
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(MColorBg)) {
        AnimatedVisibility(phase == WithdrawPhase.SCANNING, content = WithdrawScreenSingletons.scanningViewContent)
        AnimatedVisibility(phase == WithdrawPhase.LOGGING_IN, content = WithdrawScreenSingletons.loggingInViewContent)
        AnimatedVisibility(phase == WithdrawPhase.API_REQUESTING, content = WithdrawScreenSingletons.apiRequestingViewContent)
        val info = memberInfoState.value
        when (phase) {
            WithdrawPhase.LOGIN_FAILED -> MemberResultView(false, "登录失败", loginErrorMsgState.value) {
                MemberButton(::reset, WithdrawScreenSingletons.rescanButtonLabel)
            }
            WithdrawPhase.NO_BALLS -> MemberResultView(false, "无法取珠", loginErrorMsgState.value) {
                if (info != null) MemberInfoCard(info)
                MemberButton(::reset, WithdrawScreenSingletons.rescanButtonLabel)
            }
            WithdrawPhase.API_FAILED -> MemberResultView(false, "取珠失败", apiErrorMsg) {
                MemberButton(::reset, WithdrawScreenSingletons.rescanButtonLabel)
            }
            WithdrawPhase.INPUT_QUANTITY -> if (info != null) WithdrawQuantityView(
                info = info,
                quantity = quantity,
                onQuantityChange = { quantity = it.coerceIn(1, info.thisShopPinball) },
                onConfirm = { if (phase == WithdrawPhase.INPUT_QUANTITY) doWithdraw(info, quantity) },
                onRescan = ::reset
            )
            // 出珠页自己展示成功 / 异常，phase 只记录结果；退出后回到扫码
            WithdrawPhase.DISPENSING, WithdrawPhase.DISPENSE_FAILED, WithdrawPhase.DONE -> DispensingScreen(
                requestedBalls = resumeRecord?.totalBalls ?: quantity,
                recordId = resumeRecord?.id ?: recordId,
                resumeRecord = resumeRecord,
                extraLine = memberBalance?.let { "会员剩余 $it 颗" },
                onExit = ::reset,
                onSuccess = { phase = WithdrawPhase.DONE },
                onFailure = { _, _ -> phase = WithdrawPhase.DISPENSE_FAILED }
            )
            else -> Unit
        }
    }
}

@Composable
private fun WithdrawQuantityView(
    info: MemberInfo,
    quantity: Int,
    onQuantityChange: (Int) -> Unit,
    onConfirm: () -> Unit,
    onRescan: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically)
    ) {
        MemberInfoCard(info)
        Text("取珠数量", color = MColorGrayText, fontSize = 15.sp)
        // 按钮与数字按权重分行宽，设计宽度 360dp 下五项都在行内
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            listOf(-10, -1).forEach { step -> QuantityStepButton(step, Modifier.weight(1f)) { onQuantityChange(quantity + step) } }
            Text("$quantity", color = MColorGold, fontSize = 48.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier.weight(1.6f))
            listOf(1, 10).forEach { step -> QuantityStepButton(step, Modifier.weight(1f)) { onQuantityChange(quantity + step) } }
        }
        BeveledActionButton("确认取珠", onConfirm, Modifier.width(220.dp).height(64.dp))
        MemberButton(onRescan, WithdrawScreenSingletons.rescanButtonLabel)
    }
}

@Composable
private fun QuantityStepButton(step: Int, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick, modifier = modifier, contentPadding = PaddingValues(horizontal = 4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MBtnNormalContainer, contentColor = MBtnNormalContent)
    ) { Text(if (step > 0) "+$step" else "$step", fontSize = 16.sp) }
}

// ─── 会员页共用视图（取珠 / 存珠） ────────────────────────────────────

@Composable
internal fun ScanningView() {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = "扫码", modifier = Modifier.size(96.dp), tint = MColorGold)
        Spacer(modifier = Modifier.height(24.dp))
        Text("请出示会员码", color = MColorDarkText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Text("将会员码对准设备扫码头", color = MColorGrayText, fontSize = 14.sp)
    }
}

@Composable
internal fun LoggingInView() = MemberProgressView("正在登录，请稍候…", "正在查询会员信息")

@Composable
internal fun ApiRequestingView() = MemberProgressView("正在提交取珠请求…", "请勿离开，正在为您处理")

@Composable
internal fun MemberProgressView(title: String, subtitle: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        CircularProgressIndicator(modifier = Modifier.size(64.dp), color = MColorGold, strokeWidth = 5.dp)
        Spacer(modifier = Modifier.height(20.dp))
        Text(title, color = MColorDarkText, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(6.dp))
        Text(subtitle, color = MColorGrayText, fontSize = 13.sp)
    }
}

/** 结果视图：✓ / ! 圆标、标题、说明，下方放按钮。 */
@Composable
internal fun MemberResultView(success: Boolean, title: String, message: String, actions: @Composable ColumnScope.() -> Unit) {
    val color = if (success) MColorSuccess else MColorError
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Box(
            modifier = Modifier.size(80.dp).clip(CircleShape).background(color.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) { Text(if (success) "✓" else "!", fontSize = 38.sp, fontWeight = FontWeight.Bold, color = color) }
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = color)
        if (message.isNotBlank()) Text(message, fontSize = 15.sp, color = MColorGrayText, textAlign = TextAlign.Center)
        actions()
    }
}

@Composable
internal fun MemberInfoCard(info: MemberInfo) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${info.name}（${info.genderLabel}） ${info.maskedPhone}", color = MColorDarkText,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("总珠数 ${info.pinball} 颗", color = MColorGrayText, fontSize = 15.sp)
                Text("本店可用 ${info.thisShopPinball} 颗", color = MColorGold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
internal fun MemberButton(onClick: () -> Unit, label: @Composable RowScope.() -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = MColorGold, contentColor = Color.White),
        content = label
    )
}
