/*
 * Shows the admin configuration behind a pattern lock. With no pattern saved it runs setup,
 * otherwise verification, and only then the tabs for settings, hardware tests and list management.
 * The unlock flag lives in remembered state, so it is lost as soon as the screen leaves
 * composition. AdminSettings is one scrolling column of cards; each card edits a single setting
 * and writes it to its repository or singleton the moment it changes, with no overall save step.
 * The token test and system reset run in a coroutine scope tied to the settings composition and
 * report back through MutableState holders.
 */
package com.teltania.pachinko.screen

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teltania.pachinko.MainTab
import com.teltania.pachinko.PachinkoApplication
import com.teltania.pachinko.data.BottomNavVisibilityConfig
import com.teltania.pachinko.data.CoinExchangeScheduler
import com.teltania.pachinko.data.DeviceConfigRepository
import com.teltania.pachinko.data.MachineBallsRepository
import com.teltania.pachinko.data.VerificationConfigRepository
import com.teltania.pachinko.data.VerificationPlatformConfig
import com.teltania.pachinko.data.net.ApiConfig
import com.teltania.pachinko.data.net.ApiRegion
import com.teltania.pachinko.data.net.DeviceInfo
import com.teltania.pachinko.data.net.TokenManager
import com.teltania.pachinko.ui.ScaledAlertDialog
import com.teltania.pachinko.ui.SerialLogOverlay
import com.teltania.pachinko.ui.screen.PatternLockSetupScreen
import com.teltania.pachinko.ui.screen.PatternLockVerifyScreen
import kotlinx.coroutines.launch
import com.teltania.pachinko.screen.AdminConfigScreenSingletons as S

// ─── Colors（与购珠/核销页一致） ───────────────────────────────────────
private val AColorGold     = Color(0xFFE58A21)
/**
 * Dark text is for labels and token results, gray for card titles, and red for the reset button
 * and failed token results.
 */
private val AColorDarkText = Color(0xFF1C1C1E)
private val AColorGrayText = Color(0xFF8E8E93)
private val AColorBg       = Color(0xFFF5F5F5)
private val AColorRed      = Color(0xFFE53935)

/** `\uXXXX` 转义还原为字符（服务端 JSON 中文报错可读） */
internal fun unescapeUnicode(s: String): String =
    Regex("""\\u([0-9a-fA-F]{4})""").replace(s) { it.groupValues[1].toInt(16).toChar().toString() }

/**
 * 管理配置（主板 500 键进入）。
 * 先过图案锁：未设置 → 设置（两次绘制）；已设置 → 验证（3 次失败锁定）；通过后显示配置内容。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminConfigScreen(
    onFinish: () -> Unit,
    config: BottomNavVisibilityConfig,
    onSaveConfig: (BottomNavVisibilityConfig) -> Unit,
    onGiftRecordCreated: (String) -> Unit,
) {
    // Read from the application instance. isPatternSet decides only the starting state; setup
    // completion flips it locally.
    val lockManager = PachinkoApplication.instance.patternLockManager
    // 每次进入管理路由都重新验证（离开路由即丢弃）
    var patternSet by remember { mutableStateOf(lockManager.isPatternSet()) }
    var unlocked by remember { mutableStateOf(false) }
    // Index into the three titles below. 0 and 1 pick their sections, and any other value falls
    // through to the lists section.
    var tab by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize().background(AColorBg)) {
        // The back icon calls onFinish at every stage, including before the pattern is drawn.
        TopAppBar(
            title = S.adminConfigTitle,
            navigationIcon = { IconButton(onClick = onFinish, content = S.backIcon) },
        )
        when {
            // 刚设置完的密码无需再画一次
            !patternSet -> PatternLockSetupScreen(lockManager, onSetupComplete = { patternSet = true; unlocked = true })
            // Exiting verification closes the whole admin screen through onFinish.
            !unlocked -> PatternLockVerifyScreen(lockManager, onVerifySuccess = { unlocked = true }, onExit = onFinish)
            else -> {
                val titles = listOf("基础设置", "硬件测试", "列表管理")
                PrimaryTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = AColorGold) {
                    titles.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
                }
                // 各分区自带滚动，这里给出有界高度
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    when (tab) {
                        0 -> AdminSettings(config, onSaveConfig)
                        1 -> AdminTestToolsSection()
                        else -> AdminListsSection(onGiftRecordCreated)
                    }
                }
            }
        }
    }
}

@Composable
private fun AdminSettings(
    config: BottomNavVisibilityConfig,
    onSaveConfig: (BottomNavVisibilityConfig) -> Unit,
) {
    val context = LocalContext.current
    // This scope is cancelled when AdminSettings leaves composition, which also cancels a token
    // test or reset still running in it.
    val scope = rememberCoroutineScope()

    // Padding comes after verticalScroll, so it scrolls with the cards rather than framing the
    // viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ── 底部导航可见性：切换即保存并通知主界面 ──
        var nav by remember { mutableStateOf(config) }
        // nav is seeded from config only on the first composition. After that, this local copy,
        // not the parameter, is what the switches read and change.
        AdminCard("底部导航显示") {
            MainTab.entries.forEach { t ->
                val shown = when (t) {
                    MainTab.Purchase -> nav.showPurchase
                    MainTab.Withdraw -> nav.showWithdraw
                    MainTab.Verification -> nav.showVerification
                    MainTab.Deposit -> nav.showDeposit
                }
                // Each toggle copies nav with one flag changed; turning off Withdraw, for example,
                // keeps the other three flags as they were.
                SwitchRow(t.title, shown) { v ->
                    nav = when (t) {
                        MainTab.Purchase -> nav.copy(showPurchase = v)
                        MainTab.Withdraw -> nav.copy(showWithdraw = v)
                        MainTab.Verification -> nav.copy(showVerification = v)
                        MainTab.Deposit -> nav.copy(showDeposit = v)
                    }
                    // Saved to the repository first, then handed to onSaveConfig so the main
                    // screen gets the same value. Nothing stops all four flags from being turned
                    // off, which leaves the main screen with no tabs.
                    DeviceConfigRepository.save(context, nav)
                    onSaveConfig(nav)
                }
            }
        }

        // ── 机台库存：补珠（累加）/ 重置（设为输入值） ──
        val balls by MachineBallsRepository.count.collectAsState()
        // true=补珠，false=重置，null=不显示
        var stockDialog by remember { mutableStateOf<Boolean?>(null) }
        // The count comes from the repository's flow, so it updates right after a refill or reset
        // is confirmed.
        AdminCard("机台剩余珠数") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("$balls 颗", color = AColorGold, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Button(onClick = { stockDialog = true }, colors = goldButton(), content = S.refillBeadsText)
                OutlinedButton(onClick = { stockDialog = false }, content = S.resetText)
            }
        }
        // The dialog exists only while stockDialog is non-null, and input is remembered inside it,
        // so every opening starts with an empty field.
        stockDialog?.let { add ->
            var input by remember { mutableStateOf("") }
            ScaledAlertDialog(
                onDismissRequest = { stockDialog = null },
                title = { Text(if (add) "补珠" else "重置剩余珠数") },
                text = {
                    OutlinedTextField(
                        value = input, onValueChange = { input = it.filter(Char::isDigit) }, singleLine = true,
                        suffix = S.beadUnitText, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                },
                confirmButton = {
                    Button(onClick = {
                        input.toIntOrNull()?.let { n ->
                            if (add) MachineBallsRepository.add(n) else MachineBallsRepository.reset(n)
                            // The dialog closes only when the digits parse as an Int. An empty
                            // field, or a number too large for Int such as 99999999999, leaves it
                            // open and changes nothing.
                            stockDialog = null
                        }
                    }, colors = goldButton(), content = S.confirmText)
                },
                dismissButton = { OutlinedButton(onClick = { stockDialog = null }, content = S.cancelTextOutlined) },
            )
        }

        // ── 引导购买珠数阈值（仓库拒绝负数） ──
        var threshold by remember { mutableStateOf(DeviceConfigRepository.loadQrGuideBallThreshold(context).toString()) }
        // Shown under the field and cleared on each edit, so an old result never sits next to new
        // text.
        var thresholdMsg by remember { mutableStateOf<String?>(null) }
        AdminCard("引导购买") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = threshold, onValueChange = { threshold = it; thresholdMsg = null }, singleLine = true,
                    label = S.buyThresholdHintText, suffix = S.beadUnitText, modifier = Modifier.weight(1f),
                    supportingText = { Text(thresholdMsg ?: "") },
                )
                // Text that does not parse, such as abc, fails before any save. A parsed negative
                // such as -5 reaches the repository and fails inside runCatching. Both give the
                // same message.
                Button(onClick = {
                    val v = threshold.trim().toIntOrNull()
                    val ok = v != null && runCatching { DeviceConfigRepository.saveQrGuideBallThreshold(context, v) }.isSuccess
                    thresholdMsg = if (ok) "已保存" else "请输入不小于 0 的整数"
                }, colors = goldButton(), content = S.saveText)
            }
        }

        // ── API 区服：切换会作废 token ──
        val region by ApiConfig.region.collectAsState()
        var regionMenu by remember { mutableStateOf(false) }
        AdminCard("API 区服") {
            Box {
                // The button shows the current region's label and anchors the dropdown, which
                // positions itself against the enclosing Box.
                OutlinedButton(onClick = { regionMenu = true }) { Text(region.label) }
                DropdownMenu(expanded = regionMenu, onDismissRequest = { regionMenu = false }) {
                    // Selecting closes the menu before switching, and the label above follows
                    // ApiConfig.region once it changes.
                    ApiRegion.entries.forEach { r ->
                        DropdownMenuItem(text = { Text(r.label) }, onClick = { regionMenu = false; ApiConfig.selectRegion(r) })
                    }
                }
            }
        }

        // ── 核销平台开关（核销页读取） ──
        var platforms by remember { mutableStateOf(VerificationConfigRepository.load(context)) }
        AdminCard("核销平台") {
            // Updates the local copy and saves it in one step; each switch below copies the
            // current config with only its own flag changed.
            val save = { c: VerificationPlatformConfig -> platforms = c; VerificationConfigRepository.save(context, c) }
            SwitchRow("美团", platforms.showMeituan) { save(platforms.copy(showMeituan = it)) }
            SwitchRow("大众点评", platforms.showDianping) { save(platforms.copy(showDianping = it)) }
            SwitchRow("抖音", platforms.showDouyin) { save(platforms.copy(showDouyin = it)) }
        }

        // ── 投币兑换上报 ──
        var coinReport by remember { mutableStateOf(CoinExchangeScheduler.isCoinExchangeEnabled()) }
        AdminCard("投币兑换上报") {
            // Local state is read from the scheduler once; each toggle updates both it and the
            // scheduler so the switch stays in step.
            SwitchRow("每 30 分钟上报投币兑换", coinReport) { coinReport = it; CoinExchangeScheduler.setCoinExchangeEnabled(it) }
        }

        // ── MAC 与 Token 测试 ──
        var mac by remember { mutableStateOf(TokenManager.deviceMac) }
        var showToken by remember { mutableStateOf(false) }
        val tokenLoading = remember { mutableStateOf(false) }
        val tokenError = remember { mutableStateOf(false) }
        // These are plain MutableState holders, not delegates, so tokenTestRequest can write
        // loading, error and text from its coroutine and the dialog recomposes.
        val tokenText = remember { mutableStateOf("") }
        AdminCard("设备") {
            // Edits stay in this field until Save. The trailing icon refills the field from
            // DeviceInfo.getMac() without saving it.
            OutlinedTextField(
                value = mac, onValueChange = { mac = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                label = S.macAddressLabel, supportingText = S.macExampleText,
                trailingIcon = { IconButton(onClick = { mac = DeviceInfo.getMac() }, content = S.restoreMacIcon) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Stores the trimmed text, though the field itself keeps any spaces typed around
                // it.
                Button(onClick = { TokenManager.deviceMac = mac.trim() }, colors = goldButton(), content = S.saveText)
                // Opens the dialog in its loading state and tests the trimmed MAC currently in the
                // field, whether or not it has been saved.
                OutlinedButton(onClick = {
                    showToken = true
                    tokenLoading.value = true
                    tokenText.value = ""
                    scope.launch { tokenTestRequest(mac.trim(), tokenLoading, tokenError, tokenText) }
                }, content = S.tokenTestOutlinedText)
            }
        }
        // Shows a spinner while loading, then the result text, in red when tokenError is set.
        if (showToken) {
            ScaledAlertDialog(
                onDismissRequest = { showToken = false },
                title = S.tokenTestBoldText,
                text = {
                    if (tokenLoading.value) CircularProgressIndicator(color = AColorGold)
                    else Text(tokenText.value, color = if (tokenError.value) AColorRed else AColorDarkText, fontSize = 13.sp)
                },
                confirmButton = { TextButton(onClick = { showToken = false }, content = S.closeDialogText) },
            )
        }

        // ── 串口日志悬浮窗（需悬浮窗权限） ──
        var askOverlay by remember { mutableStateOf(false) }
        AdminCard("串口日志") {
            // Permission is checked at each click. Without it only the request dialog opens, and
            // after granting the user must tap again to show the overlay.
            OutlinedButton(onClick = {
                if (Settings.canDrawOverlays(context)) SerialLogOverlay.show(context) else askOverlay = true
            }) { Text("显示串口日志") }
        }
        // Confirm opens the system overlay-permission page for this app's package; nothing here
        // re-checks the permission on return.
        if (askOverlay) {
            ScaledAlertDialog(
                onDismissRequest = { askOverlay = false },
                title = S.overlayPermissionTitle,
                text = S.overlayPermissionMessage,
                confirmButton = {
                    TextButton(onClick = {
                        askOverlay = false
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        )
                    }, content = S.grantPermissionText)
                },
                dismissButton = { TextButton(onClick = { askOverlay = false }, content = S.closeDismissText) },
            )
        }

        // ── 系统：重置 / 更新 ──
        var confirmReset by remember { mutableStateOf(false) }
        // resetting disables the reset button while the reset runs, and resetError shows the
        // failure dialog. Both are passed to performSystemReset as holders it can write.
        val resetting = remember { mutableStateOf(false) }
        val resetError = remember { mutableStateOf(false) }
        AdminCard("系统") {
            Button(
                onClick = { confirmReset = true }, enabled = !resetting.value, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AColorRed, contentColor = Color.White),
                content = S.systemResetButtonText,
            )
            SystemUpdateButton()
        }
        // Reset takes two steps: the button only opens this confirmation, and only its confirm
        // marks resetting and launches the reset.
        if (confirmReset) {
            ScaledAlertDialog(
                onDismissRequest = { confirmReset = false },
                title = S.systemResetDialogTitle,
                text = S.systemResetConfirmText,
                confirmButton = {
                    TextButton(onClick = {
                        confirmReset = false
                        resetting.value = true
                        scope.launch { performSystemReset(context, resetError, resetting) }
                    }, content = S.confirmResetText)
                },
                dismissButton = { TextButton(onClick = { confirmReset = false }, content = S.cancelText) },
            )
        }
        // Closing the failure dialog only clears resetError; it does not retry.
        if (resetError.value) {
            ScaledAlertDialog(
                onDismissRequest = { resetError.value = false },
                title = S.systemResetText,
                text = S.resetSaveFailedText,
                confirmButton = { TextButton(onClick = { resetError.value = false }, content = S.closeButtonText) },
            )
        }
    }
}

/**
 * This is a composable function because ButtonDefaults.buttonColors may only be called from
 * composition.
 */
@Composable
internal fun goldButton() = ButtonDefaults.buttonColors(containerColor = AColorGold, contentColor = Color.White)

/**
 * Shared by the admin sections in this package: a white rounded card with a gray title above the
 * caller's content, spaced 8dp.
 */
@Composable
internal fun AdminCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = AColorGrayText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            content()
        }
    }
}

/** 整行可点的开关 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the toggle target with the switch role, and the Switch gets a null
    // onCheckedChange. Taps anywhere on the row, the switch included, therefore go through
    // onChange once.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = AColorDarkText, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = AColorGold))
    }
}
