/*
 * Builds the kiosk's main screen from the device config. Visible tabs follow MainTab order. The
 * first screen is chosen once on entry: a dispense record handed over by the caller, else the
 * first unfinished purchase, verification or withdraw order, else the first visible tab. Child
 * screens report busy flows into flowLocked, and that flag, an open purchase detail or the
 * handed-over record disables every navigation item. The payout manager's auto-pause flag raises a
 * prompt over everything. BannerRow and PackageList show stored data first, then refresh it once
 * per entry.
 */
package com.teltania.pachinko

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.teltania.pachinko.data.BannerRepository
import com.teltania.pachinko.data.BottomNavVisibilityConfig
import com.teltania.pachinko.data.PackageRepository
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.PinballBuyItem
import com.teltania.pachinko.screen.DepositScreen
import com.teltania.pachinko.screen.DispensingScreen
import com.teltania.pachinko.screen.PackageCard
import com.teltania.pachinko.screen.PurchaseDetailScreen
import com.teltania.pachinko.screen.VerificationScreen
import com.teltania.pachinko.screen.WithdrawScreen
import com.teltania.pachinko.ui.component.StockPromptDialog
import com.teltania.pachinko.ui.component.StockPromptMode
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val ColorGold = Color(0xFFE58A21)
private val ColorGrayText = Color(0xFF8E8E93)
private val ColorBg = Color(0xFFF5F5F5)
private val NavSelectedContainer = Color(0xFFFFF2D9)

/** 故障弹窗显示的触发时间 */
fun formatFaultTime(time: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))

/**
 * This is a `when` expression over every MainTab entry, so a new tab will not compile until it is
 * given a visibility flag here.
 */
private fun MainTab.isShown(config: BottomNavVisibilityConfig): Boolean = when (this) {
    MainTab.Purchase -> config.showPurchase
    MainTab.Withdraw -> config.showWithdraw
    MainTab.Verification -> config.showVerification
    MainTab.Deposit -> config.showDeposit
}

/**
 * 主界面：顶部轮播图、页签内容、底部导航（按 [MainTab] 顺序，只显示 deviceConfig 开启的页签）。
 *
 * - 进入时若有未完成订单（购珠 → 核销 → 取珠），直接打开其页签的恢复模式
 * - 流程进行中（核销 onLockUi、会员已登录、购珠详情、后台记录出珠）锁定底部导航
 * - [pendingRecordId]：后台生成的记录，直接进入出珠页续出（MainActivity 已设 resumeByContinue）
 * - 出珠自动暂停期间覆盖 AUTO_PAUSE 提示
 */
@Composable
fun MainScreen(
    deviceConfig: BottomNavVisibilityConfig,
    pendingRecordId: String?,
    onRecordConsumed: () -> Unit,
) {
    // Keeps MainTab declaration order. When every flag is off, the list is empty, tab starts as
    // null, no content is drawn and the navigation bar is left out.
    val tabs = MainTab.entries.filter { it.isShown(deviceConfig) }
    // 后台交来的记录在进入时即取用，此时不再另找未完成订单，避免同一订单出珠两次
    var adminRecord by remember {
        // If the id finds no active dispense record, this stays null. Resume is also skipped for a
        // non-null id, so the screen then opens on the first visible tab.
        mutableStateOf(pendingRecordId?.let { TransactionRepository.findActiveDispenseById(it) })
    }
    // Runs once while MainScreen stays composed, so the caller is told the id was taken even when
    // no record matched it.
    LaunchedEffect(Unit) { if (pendingRecordId != null) onRecordConsumed() }
    // Checked in a fixed order, purchase then verification then withdraw, and the first match
    // wins. Deposit orders are never resumed here.
    val resume = remember {
        if (pendingRecordId != null) null
        else TransactionRepository.findActivePurchaseForResume()?.let { MainTab.Purchase to it }
            ?: TransactionRepository.findActiveVerificationForResume()?.let { MainTab.Verification to it }
            ?: TransactionRepository.findActiveWithdrawForResume()?.let { MainTab.Withdraw to it }
    }
    var tab by remember { mutableStateOf(resume?.first ?: tabs.firstOrNull()) }
    // Passed to whichever tab screen is shown. Any navigation click, leaving the purchase detail,
    // or the verification recovery exit clears it, so recovery applies only to the first visit.
    var resumeRecordId by remember { mutableStateOf(resume?.second?.id) }
    // 购珠详情；恢复购珠时按原订单组装套餐（恢复模式只用到其珠数）
    var selected by remember {
        // Only a purchase resume prefills the detail. A record with totalBalls 300 and no
        // packageId becomes an item with an empty id and pinball "300".
        mutableStateOf(resume?.takeIf { it.first == MainTab.Purchase }?.second?.let {
            PinballBuyItem(id = it.packageId.orEmpty(), name = it.packageName, pinball = "${it.totalBalls}")
        })
    }
    // Set only through the withdraw, verification and deposit screens' callbacks; while it is true
    // the navigation is disabled.
    var flowLocked by remember { mutableStateOf(false) }
    val locked = flowLocked || selected != null || adminRecord != null

    val payoutManager = remember { PachinkoApplication.instance.hub.payoutManager }
    // The flow is remembered so recomposition keeps collecting the same StateFlow instead of
    // starting a new collection each time.
    val autoPaused by remember { payoutManager.isAutoPaused() }.collectAsState()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(ColorBg)) {
            BannerRow()
            Box(Modifier.weight(1f)) {
                // Local copies of the delegated states let the branches below smart-cast to
                // non-null.
                val record = adminRecord
                val item = selected
                // A handed-over record replaces all tab content. Its onExit clears adminRecord,
                // which also drops it from locked and re-enables the navigation.
                if (record != null) {
                    DispensingScreen(
                        requestedBalls = record.totalBalls,
                        recordId = record.id,
                        resumeRecord = record,
                        onExit = { adminRecord = null },
                    )
                } else when (tab) {
                    // Back clears resumeRecordId along with selected, so picking a package
                    // afterwards starts a normal purchase rather than recovering the old order.
                    MainTab.Purchase -> if (item != null) PurchaseDetailScreen(
                        item = item,
                        onBack = { selected = null; resumeRecordId = null },
                        resumeMode = resumeRecordId != null,
                        resumeRecordId = resumeRecordId,
                    ) else PackageList(onSelect = { selected = it })
                    MainTab.Withdraw -> WithdrawScreen(onLoggedInChanged = { flowLocked = it }, resumeRecordId = resumeRecordId)
                    MainTab.Verification -> VerificationScreen(
                        onLockUi = { flowLocked = it },
                        onRecoveryExit = { resumeRecordId = null },
                        resumeRecordId = resumeRecordId,
                    )
                    MainTab.Deposit -> DepositScreen(onLoggedInChanged = { flowLocked = it })
                    null -> Unit
                }
            }
            if (tabs.isNotEmpty()) NavigationBar(containerColor = Color.White) {
                tabs.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { tab = t; resumeRecordId = null },
                        enabled = !locked,
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.title) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = ColorGold,
                            selectedTextColor = ColorGold,
                            indicatorColor = NavSelectedContainer,
                            unselectedIconColor = ColorGrayText,
                            unselectedTextColor = ColorGrayText,
                        ),
                    )
                }
            }
        }
        // 主板自动暂停出珠：无需操作，恢复后自动消失
        if (autoPaused) {
            // No dismiss action is passed from here; the prompt goes away only when the auto-pause
            // flag turns false.
            StockPromptDialog(
                mode = StockPromptMode.AUTO_PAUSE,
                title = "出珠已暂停",
                message = "机器暂停出珠，恢复后自动继续，请稍候",
            )
        }
    }
}

/** 轮播图：后台导入的图片横向排列，每张占满一屏宽 */
@Composable
private fun BannerRow() {
    val context = LocalContext.current
    val state by BannerRepository.state.collectAsState()
    // Refreshes once per entry into composition. Until the repository state has items, the
    // function returns early and the row takes no height.
    LaunchedEffect(Unit) { BannerRepository.refreshWithRetry(context) }
    if (state.items.isEmpty()) return
    LazyRow(Modifier.fillMaxWidth().height(200.dp)) {
        // Keying by banner id keeps each image's item across refreshes. fillParentMaxSize makes
        // every image as wide as the row and 200dp tall.
        items(state.items, key = { it.id }) { banner ->
            AsyncImage(
                model = File(banner.filePath),
                contentDescription = banner.label,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillParentMaxSize(),
            )
        }
    }
}

/** 购珠页签：先显示本地缓存的套餐，页签显示时向服务器同步，失败时保留缓存 */
@Composable
private fun PackageList(onSelect: (PinballBuyItem) -> Unit) {
    val context = LocalContext.current
    // The cached list is loaded once into a snapshot list, so the later sync can swap its contents
    // in place and the column recomposes.
    val packages = remember { PackageRepository.load(context).toMutableStateList() }
    LaunchedEffect(Unit) {
        (PackageRepository.sync(context) as? ApiResult.Success)?.let {
            packages.clear()
            packages.addAll(it.data)
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(packages) { pkg ->
            Box(Modifier.clickable { onSelect(pkg) }) { PackageCard(pkg) }
        }
    }
}
