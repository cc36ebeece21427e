/*
 * Builds the admin "hardware test" section: a row of buttons picks one of four test dialogs, and a
 * coin-package card sits below them. Every dialog gets the app-wide serial hub and the section's
 * coroutine scope. So work a dialog starts keeps running after the dialog leaves composition, and
 * the payout and save managers it drives are the same ones the rest of the app uses. Each dialog
 * keeps its own SendState. It passes that state's fields into send functions defined elsewhere in
 * screen/ and shows the result message they leave behind.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.SerialDeviceManager
import com.teltania.pachinko.data.SerialPortHub
import com.teltania.pachinko.data.SerialScannerManager
import com.teltania.pachinko.data.SerialTrafficLogger
import com.teltania.pachinko.ui.ScaledAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.teltania.pachinko.screen.AdminConfigScreenSingletons as S

/**
 * Red marks failures and green marks successes, both in SendState messages and in the deposit and
 * coin-package results below.
 */
private val TColorRed   = Color(0xFFD32F2F)
private val TColorGreen = Color(0xFF2E7D32)

/**
 * Names the dialog that is currently open; null means none, so at most one test dialog is shown at
 * a time.
 */
private enum class TestTool { SCANNER, BUY, SAVE, MANUAL }

/** 管理页「硬件测试」：反扫器 / 购珠 / 存珠 / 人工出珠四个测试对话框，以及投币套餐。 */
@Composable
fun AdminTestToolsSection() {
    // The hub is a process-wide instance, so its payout and save managers keep their flows between
    // openings; nothing in this file clears their traffic history or last progress.
    val hub = PachinkoApplication.instance.hub
    // 对话框关闭（离开组合）后还要停止扫码，所以发送与停止都用本分区的 scope
    val scope = rememberCoroutineScope()
    // Buttons set this value and every dialog's close callback resets it to null, which removes
    // that dialog from composition.
    var tool by remember { mutableStateOf<TestTool?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        AdminCard("硬件测试") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { tool = TestTool.SCANNER }, content = S.antiScannerTestText)
                OutlinedButton(onClick = { tool = TestTool.BUY }, content = S.buyBeadsTestText)
                OutlinedButton(onClick = { tool = TestTool.SAVE }, content = S.saveBeadsTestText)
                OutlinedButton(onClick = { tool = TestTool.MANUAL }, content = S.manualDispenseText)
            }
        }
        // The coin-package card is handed the same long-lived scope, so a query or set it launches
        // is not cancelled by recomposition.
        AdminCard("投币套餐") { CoinPackage(hub.deviceManager, scope) }
    }
    val close = { tool = null }
    when (tool) {
        TestTool.SCANNER -> AntiScannerDialog(hub, scope, close)
        TestTool.BUY -> BuyTestDialog(hub, scope, close)
        TestTool.SAVE -> SaveTestDialog(hub, scope, close)
        TestTool.MANUAL -> ManualDispenseDialog(hub, scope, close)
        null -> Unit
    }
}

/** 一个对话框的发送状态，原样交给 screen/ 里的各发送函数。 */
private class SendState {
    /**
     * These are Compose states, so composables that read them recompose when a send function
     * writes them.
     */
    val isError = mutableStateOf(false)
    val resultMessage = mutableStateOf("")
    val isSending = mutableStateOf(false)

    /**
     * isSending is raised before the coroutine starts so the buttons disable at once; nothing in
     * this class lowers it, so the send lambda, which gets the fields through its SendState
     * receiver, has to reset it.
     */
    fun launch(scope: CoroutineScope, send: suspend SendState.() -> Unit) {
        isSending.value = true
        scope.launch { send() }
    }

    @Composable
    fun Message() {
        // An empty message renders nothing; the colour follows isError at the moment of
        // recomposition.
        if (resultMessage.value.isNotEmpty()) {
            Text(resultMessage.value, color = if (isError.value) TColorRed else TColorGreen, fontSize = 13.sp)
        }
    }
}

@Composable
private fun CountField(
    count: MutableState<String>, label: @Composable () -> Unit, suffix: @Composable () -> Unit, modifier: Modifier = Modifier,
) {
    // Non-digit characters are dropped and the text is cut to five characters, so the parsed count
    // stays between 0 and 99999 and toIntOrNull cannot overflow; for example, typing "12a34567"
    // leaves "12345".
    OutlinedTextField(
        value = count.value, onValueChange = { count.value = it.filter(Char::isDigit).take(5) }, singleLine = true,
        label = label, placeholder = S.enterCountText, suffix = suffix,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = modifier,
    )
}

// ─── 反扫器测试：开着就读扫码枪；D10C / D601 / D606 / D101 发给主板 ─────────────
@Composable
private fun AntiScannerDialog(hub: SerialPortHub, scope: CoroutineScope, onClose: () -> Unit) {
    val pm = hub.payoutManager
    // The scanner is remembered per dialog, so each opening gets a new instance, and the
    // DisposableEffect keyed on it starts it exactly once.
    val scanner = remember { SerialScannerManager() }
    // New codes are inserted at index 0, so the newest scan is listed first.
    val codes = remember { mutableStateListOf<String>() }
    var status by remember { mutableStateOf("") }
    val history by scanner.readHistoryHex.collectAsState()
    val last by scanner.lastReadHex.collectAsState()
    val send = remember { SendState() }
    val isPaused = remember { mutableStateOf(false) }
    // These flags outlive a single send and feed the button states: isPaused picks the D10C
    // variant and hasOpenedSession enables D606.
    val hasPreparedTransaction = remember { mutableStateOf(false) }
    val hasOpenedSession = remember { mutableStateOf(false) }
    DisposableEffect(scanner) {
        scanner.start(scope, onStatusChanged = { status = it }, onScanReceived = { codes.add(0, it) }, onError = { status = it })
        ScannerDisposeEffect(scope, scanner)
    }
    // The stop is launched on the section scope before onClose removes the dialog, so it still
    // runs after this composition is gone.
    val close = {
        scope.launch { stopScanner(scanner) }
        onClose()
    }
    ScaledAlertDialog(
        onDismissRequest = close,
        title = S.antiScannerTestBoldText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(status, fontSize = 13.sp)
                Text("最近接收：${last ?: "-"}", fontSize = 12.sp)
                LazyColumn(Modifier.heightIn(max = 160.dp)) {
                    // 扫到的码（彩色）在上，原始 16 进制接收记录在下
                    items(codes.size, contentType = ScannerColoredItemsContentType(ScannerColoredItemsNullContentType, codes)) {
                        ScannerColoredItemContent(codes)(this, it)
                    }
                    items(history.size, contentType = ScannerItemsContentType(ScannerItemsNullContentType, history)) {
                        ScannerItemContent(history)(this, it)
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Every action button shares this single idle flag, so only one request per
                    // dialog can be in flight.
                    val idle = !send.isSending.value
                    // D10C：未暂停时发暂停，已暂停时发继续
                    if (isPaused.value) {
                        Button(onClick = {
                            send.launch(scope) { continuePayoutTest(pm, isPaused, isError, resultMessage, isSending) }
                        }, enabled = idle, colors = goldButton(), content = S.d10cButtonText)
                    } else {
                        OutlinedButton(onClick = {
                            send.launch(scope) { pausePayoutTest(pm, isPaused, isError, resultMessage, isSending) }
                        }, enabled = idle, content = S.d10cOutlinedText)
                    }
                    // This D601 goes through the app's shared save manager, which replaces its
                    // current sn code and clears its deposit progress and result.
                    Button(onClick = {
                        send.launch(scope) { sendD601Deposit(hub.saveManager, hasOpenedSession, isError, resultMessage, isSending) }
                    }, enabled = idle, colors = goldButton(), content = S.d601Text)
                    // D606 stays disabled until a D601 has set hasOpenedSession, because the save
                    // manager's end command throws when no sn code is open.
                    Button(onClick = {
                        send.launch(scope) { sendD606Deposit(hub.saveManager, hasOpenedSession, isError, resultMessage, isSending) }
                    }, enabled = idle && hasOpenedSession.value, colors = goldButton(), content = S.d606Text)
                    Button(onClick = {
                        send.launch(scope) {
                            // beginPayoutTransaction replaces the payout manager's current
                            // transaction with a fresh random 8-byte code and zero remaining
                            // balls, so any order bound there is dropped before the D101 query
                            // uses the new code.
                            val uniqueCode = pm.beginPayoutTransaction()
                            mainboardStatusQueryTest(pm, hasPreparedTransaction, isError, resultMessage, uniqueCode, isSending)
                        }
                    }, enabled = idle, colors = goldButton(), content = S.d101Text)
                }
                send.Message()
            }
        },
        confirmButton = { OutlinedButton(onClick = close, content = S.closeOutlinedText) },
    )
}

// ─── 购珠测试：D102 出指定颗数，列出出珠报文 ─────────────────────────────────
@Composable
private fun BuyTestDialog(hub: SerialPortHub, scope: CoroutineScope, onClose: () -> Unit) {
    val pm = hub.payoutManager
    val send = remember { SendState() }
    val count = remember { mutableStateOf("") }
    // Recomputed from the text on every recomposition; an empty field gives 0, which keeps the
    // D102 button disabled.
    val quantity = count.value.toIntOrNull() ?: 0
    val progress by pm.payoutProgress.collectAsState()
    val traffic by pm.trafficHistory.collectAsState()
    ScaledAlertDialog(
        onDismissRequest = onClose,
        title = S.buyBeadsTestBoldText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CountField(count, S.buyCountLabel, S.beadUnitText, Modifier.weight(1f))
                    Button(onClick = {
                        send.launch(scope) { payoutTestSend(pm, quantity, isError, resultMessage, isSending) }
                    }, enabled = !send.isSending.value && quantity > 0, colors = goldButton()) { Text("D102") }
                }
                // Shows the payout manager's latest report, which can predate this dialog because
                // nothing here clears it.
                progress?.let { Text("已出 ${it.dispensedCoins} / ${it.totalCoins} 颗，剩余 ${it.remainingCoins}") }
                send.Message()
                LazyColumn(Modifier.heightIn(max = 160.dp)) {
                    // The traffic list comes newest first from the payout manager and holds at
                    // most its last 200 TX and RX lines.
                    items(traffic.size, contentType = PayoutItemsContentType(PayoutItemsNullContentType, traffic)) {
                        PayoutItemContent(traffic)(this, it)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = S.closeButtonText) },
    )
}

// ─── 存珠测试：D601 开始、D606 结束，显示入珠数与结果，列出收发报文 ─────────────
@Composable
private fun SaveTestDialog(hub: SerialPortHub, scope: CoroutineScope, onClose: () -> Unit) {
    val sm = hub.saveManager
    val send = remember { SendState() }
    val hasOpenedSession = remember { mutableStateOf(false) }
    val progress by sm.depositProgress.collectAsState()
    val result by sm.depositResult.collectAsState()
    // 串口日志行数变化时在 IO 线程重读，分成发送 / 接收两列
    val lineCount by SerialTrafficLogger.lineCount.collectAsState()
    val lines by produceState(emptyList(), lineCount) {
        // Only the first 60 lines returned by the logger are kept before splitting.
        value = withContext(Dispatchers.IO) { SerialTrafficLogger.readLines().take(60) }
    }
    // Lines are split on the two-space-padded TX or RX marker, so a log line that contains neither
    // marker appears in neither column.
    val tx = lines.filter { "  TX  " in it }
    val rx = lines.filter { "  RX  " in it }
    ScaledAlertDialog(
        onDismissRequest = onClose,
        title = S.saveBeadsTestBoldText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        send.launch(scope) { sendD601Deposit(sm, hasOpenedSession, isError, resultMessage, isSending) }
                    }, enabled = !send.isSending.value, colors = goldButton(), content = S.d601Text)
                    Button(onClick = {
                        send.launch(scope) { sendD606Deposit(sm, hasOpenedSession, isError, resultMessage, isSending) }
                    }, enabled = !send.isSending.value && hasOpenedSession.value, colors = goldButton(), content = S.d606Text)
                }
                // Progress and result come from the save manager and only reflect frames whose sn
                // code matches the one its last D601 opened.
                progress?.let { Text("已入珠 ${it.currentBalls} 颗" + if (it.isClosing) "，正在关闭挡板" else "") }
                result?.let {
                    Text(
                        "存珠${if (it.success) "成功" else "失败"}：共 ${it.totalBalls} 颗",
                        color = if (it.success) TColorGreen else TColorRed, fontWeight = FontWeight.Bold,
                    )
                }
                send.Message()
                Text("发送", fontSize = 12.sp)
                LazyColumn(Modifier.heightIn(max = 100.dp)) {
                    items(tx.size, contentType = DepositTestContentTypeFn(DepositTestNullContentType, tx)) {
                        DepositTestItemContent(tx)(this, it)
                    }
                }
                Text("接收", fontSize = 12.sp)
                LazyColumn(Modifier.heightIn(max = 100.dp)) {
                    items(rx.size, contentType = DepositTestAltContentTypeFn(DepositTestAltNullContentType, rx)) {
                        DepositTestItemContent(rx, it)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = S.closeDialogText) },
    )
}

// ─── 人工出珠：记一笔 MANUAL_OUT（不上报）再直接出珠 ──────────────────────────
@Composable
private fun ManualDispenseDialog(hub: SerialPortHub, scope: CoroutineScope, onClose: () -> Unit) {
    val send = remember { SendState() }
    val count = remember { mutableStateOf("") }
    // Same parse as the buy dialog: empty or zero keeps the confirm button disabled.
    val quantity = count.value.toIntOrNull() ?: 0
    ScaledAlertDialog(
        onDismissRequest = onClose,
        title = S.manualDispenseBoldText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CountField(count, S.dispenseCountLabel, S.beadUnitLabel)
                send.Message()
            }
        },
        confirmButton = {
            Button(onClick = {
                send.launch(scope) { manualPayoutSend(quantity, hub.payoutManager, isError, resultMessage, isSending) }
            }, enabled = !send.isSending.value && quantity > 0, colors = goldButton(), content = S.saveText)
        },
        dismissButton = { TextButton(onClick = onClose, content = S.cancelTextButton) },
    )
}

// ─── 投币套餐：进入时查询；设置按 1 元出珠数生成 1/5/10/20/50/100 元六档 ─────────
@Composable
private fun CoinPackage(dm: SerialDeviceManager, scope: CoroutineScope) {
    // Config and set result are flows on the device manager, so they also reflect queries and sets
    // made outside this card.
    val config by dm.coinPackageConfig.collectAsState()
    val setResult by dm.setResult.collectAsState()
    var coins by remember { mutableStateOf("") }
    var queryError by remember { mutableStateOf<String?>(null) }
    // A successful query makes exceptionOrNull return null, which clears any earlier error; a
    // failure keeps the exception's message, or "unknown" when it has none.
    val query: () -> Unit = {
        scope.launch {
            queryError = runCatching { dm.sendCoinPackageQuery() }.exceptionOrNull()
                ?.let { "查询失败: ${it.message ?: "unknown"}" }
        }
    }
    // Keyed on Unit, so the query runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { query() }
    Text(
        config?.run {
            "1元 $coins1Yuan · 5元 $coins5Yuan · 10元 $coins10Yuan · 20元 $coins20Yuan · 50元 $coins50Yuan · 100元 $coins100Yuan"
        } ?: "未读取",
        fontSize = 15.sp,
    )
    queryError?.let { Text(it, color = TColorRed, fontSize = 13.sp) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Limited to four digits, so the per-yuan count is at most 9999.
        OutlinedTextField(
            value = coins, onValueChange = { coins = it.filter(Char::isDigit).take(4) }, singleLine = true,
            label = { Text("1元出珠数") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f),
        )
        Button(
            onClick = { coins.toIntOrNull()?.let { scope.launch { sendCoinPackage(dm, it) } } },
            enabled = coins.isNotEmpty(), colors = goldButton(),
        ) { Text("设置") }
        OutlinedButton(onClick = query) { Text("查询") }
    }
    setResult?.let { Text(if (it) "设置成功" else "设置失败", color = if (it) TColorGreen else TColorRed, fontSize = 13.sp) }
}
