/*
 * Builds the admin page's four-tab list area: banner images, packages, transaction records and
 * daily coin payout records. A saved tab index picks which tab composable runs inside a weighted
 * Box below the tab row. Each tab reads its data from a repository, either collected with
 * collectAsState or loaded once, and fills a LazyColumn through helper classes that give each row
 * its key, content type and content. The banner tab holds USB scan results in state to open an
 * image picker, then hands the chosen files to BannerRepository.importImages. The transaction tab
 * filters records by status and category, and a record with an active dispense shows a button that
 * passes its id up through onGiftRecordCreated.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.teltania.pachinko.data.BannerItem
import com.teltania.pachinko.data.BannerRepository
import com.teltania.pachinko.data.CoinPayoutDailyRecord
import com.teltania.pachinko.data.CoinPayoutRecordRepository
import com.teltania.pachinko.data.PackageRepository
import com.teltania.pachinko.data.TransactionRecord
import com.teltania.pachinko.data.TransactionRepository
import com.teltania.pachinko.data.TxApiStatus
import com.teltania.pachinko.data.TxDeviceStatus
import com.teltania.pachinko.data.net.PinballBuyItem
import java.io.File
import kotlinx.coroutines.launch

/**
 * Fixed colors shared by the cards and messages below: gold for accents and primary buttons,
 * success and error for result text. They do not follow the theme.
 */
private val AColorGold = Color(0xFFE58A21)
private val AColorDarkText = Color(0xFF1C1C1E)
private val AColorGrayText = Color(0xFF8E8E93)
private val AColorSuccess = Color(0xFF2E7D32)
private val AColorError = Color(0xFFD32F2F)

/** 管理页的四个列表：轮播图片 / 套餐 / 流水 / 投币记录。 */
@Composable
fun AdminListsSection(onGiftRecordCreated: (String) -> Unit) {
    // rememberSaveable keeps the chosen tab through recreation of the screen. Valid values are 0
    // to 3.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // 管理页给出有界高度，各列表（LazyColumn）在其中自行滚动
    Column(Modifier.fillMaxSize()) {
        // The order of these titles must match the indices in the when below, or a tab would open
        // the wrong list.
        SecondaryTabRow(selectedTabIndex = tab, containerColor = Color.White, contentColor = AColorGold) {
            listOf("轮播图片", "套餐", "流水", "投币记录").forEachIndexed { i, title ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(title) })
            }
        }
        // weight(1f) gives the tab content the height left under the tab row. That bounded height
        // lets each tab's LazyColumn scroll inside it.
        Box(Modifier.weight(1f).padding(16.dp)) {
            // else covers index 3, and any other value also falls to the coin payout list.
            when (tab) {
                0 -> BannerListTab()
                1 -> PackageListTab()
                // 仍欠珠的记录交给主界面以续出方式恢复
                2 -> TransactionListTab { onGiftRecordCreated(it.id) }
                else -> CoinPayoutListTab()
            }
        }
    }
}

// ============ 轮播图片 ============

@Composable
private fun BannerListTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The State object is kept as well as its value, because AdminBannerItem receives bannerState
    // and reads the current value itself.
    val bannerState = BannerRepository.state.collectAsState()
    val state = bannerState.value
    // null：选择框关闭；否则为 USB 扫描到的图片
    var usbImages by remember { mutableStateOf<List<File>?>(null) }
    // Runs once when the tab enters composition. It refreshes only if the repository is still in
    // its loading state, so coming back to the tab does not reload banners already loaded. It
    // reads bannerState.value when the effect runs, not the captured state.
    LaunchedEffect(Unit) { if (bannerState.value.isLoading) refreshBanners(context) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons are disabled while the repository reports isBusy. The launched work
            // belongs to this composition's scope and is cancelled when the tab leaves
            // composition.
            OutlinedButton(onClick = { scope.launch { refreshBanners(context) } }, enabled = !state.isBusy,
                content = AdminConfigScreenSingletons.rereadImageText)
            // Any non-null result opens the picker. An empty list still opens it and shows the
            // "nothing found" text.
            Button(onClick = { scope.launch { usbImages = loadUsbImages(context) } }, enabled = !state.isBusy,
                colors = ButtonDefaults.buttonColors(containerColor = AColorGold),
                content = AdminConfigScreenSingletons.importImageButton)
        }
        // The message color depends on isError, while loadError is always shown in the error
        // color.
        state.message?.let { Text(it, color = if (state.isError) AColorError else AColorSuccess, fontSize = 13.sp) }
        state.loadError?.let { Text(it, color = AColorError, fontSize = 13.sp) }
        // The same list snapshot goes to the key, content type and item helpers, so an index
        // refers to the same item in each.
        val items = state.items
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by BannerItem id, and LazyColumn requires keys to be unique within a
            // list. The same rule holds for paths, package ids, record ids and dates in the lists
            // below.
            items(items.size, BannerTabItemKeys({ (it as BannerItem).id }, items),
                BannerTabItemContentTypes(BannerTabDefaultContentType, items)) { index ->
                AdminBannerItem(index, items, context, bannerState)
            }
        }
    }
    // The dialog exists only while usbImages is non-null. Dismiss and import both set it back to
    // null.
    usbImages?.let { files ->
        UsbImagePickerDialog(files, onDismiss = { usbImages = null }) { chosen ->
            BannerRepository.importImages(context, chosen)
            usbImages = null
        }
    }
}

/**
 * Lists files found on USB with multi-select and imports the checked ones. Selection is a snapshot
 * list of absolute paths, so a toggle recomposes the dialog. Confirm maps paths back through
 * files, which keeps the scan order and yields each file once. For example, files [a, b, c] with
 * selected [c, a] import [a, c].
 */
@Composable
private fun UsbImagePickerDialog(files: List<File>, onDismiss: () -> Unit, onImport: (List<File>) -> Unit) {
    val context = LocalContext.current
    // 按绝对路径记录勾选
    val selected = remember { mutableStateListOf<String>() }
    // The row content is rebuilt only when files changes. Selection is remembered without a key,
    // so paths left over from an older list are dropped by the confirm filter.
    val content = remember(files) { UsbImageItemContent(files, selected, context) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = AdminConfigScreenSingletons.selectImageText,
        text = {
            if (files.isEmpty()) Text("未在 USB 中找到图片", color = AColorGrayText)
            else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Rows are keyed by absolute path, the same value the selection stores.
                items(files.size, UsbImageItemKey({ (it as File).absolutePath }, files),
                    UsbImageItemContentType(UsbImageNullContentType, files)) { content(this, it) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onImport(files.filter { it.absolutePath in selected }) },
                enabled = selected.isNotEmpty(), content = AdminConfigScreenSingletons.confirmText)
        },
        dismissButton = {
            Row {
                // Clearing empties the selection without closing the dialog, which turns the
                // confirm button off again.
                TextButton(onClick = { selected.clear() }, content = AdminConfigScreenSingletons.clearText)
                TextButton(onClick = onDismiss, content = AdminConfigScreenSingletons.closeText)
            }
        }
    )
}

/**
 * The thumbnail is loaded from the local file path, cropped to 120x68dp with rounded corners. The
 * label takes the remaining width, up to two lines. The caller decides whether delete is enabled.
 */
@Composable
internal fun BannerCard(item: BannerItem, enabled: Boolean, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = File(item.filePath),
                contentDescription = item.label,
                modifier = Modifier.size(width = 120.dp, height = 68.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Text(item.label, Modifier.weight(1f), color = AColorDarkText, fontSize = 14.sp, maxLines = 2)
            IconButton(onClick = onDelete, enabled = enabled, content = AdminConfigScreenSingletons.deleteIcon)
        }
    }
}

// ============ 套餐 ============

@Composable
private fun PackageListTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Packages are loaded once, on first composition, into a snapshot list. packageTabSync
    // receives this list together with the three state holders and updates them.
    val packages = remember { mutableStateListOf<PinballBuyItem>().apply { addAll(PackageRepository.load(context)) } }
    // These are kept as MutableState objects, not delegated properties, so they can be passed to
    // packageTabSync and written there.
    val isSyncing = remember { mutableStateOf(false) }
    val syncIsError = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // isSyncing is set before launching, so the button turns off at once. In this file
            // only packageTabSync can set it back to false.
            Button(
                onClick = {
                    isSyncing.value = true
                    scope.launch { packageTabSync(context, packages, isSyncing, syncIsError, syncMessage) }
                },
                enabled = !isSyncing.value,
                colors = ButtonDefaults.buttonColors(containerColor = AColorGold)
            ) { Text(if (isSyncing.value) "同步中…" else "同步套餐") }
            // An empty message, as at start, shows nothing. Its color follows syncIsError.
            if (syncMessage.value.isNotEmpty()) {
                Text(syncMessage.value, color = if (syncIsError.value) AColorError else AColorSuccess, fontSize = 13.sp)
            }
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(packages.size, PackageTabItemKey({ it.id }, packages),
                PackageTabContentType(::PackageTabNullContentType, packages)) { PackageTabItemContent(packages, it) }
        }
    }
}

/** 与购买详情页一致：名称、价格、弹珠数、代金券。 */
@Composable
internal fun PackageCard(pkg: PinballBuyItem) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the package id, so a nameless package still gets a
                // title.
                Text(pkg.name.ifBlank { "套餐 ${pkg.id}" }, color = AColorDarkText, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold)
                // The voucher part is appended only for amounts above zero. toInt truncates, so
                // 9.9 shows as ¥9.
                Text(
                    "弹珠总数 ${pkg.pinballInt} 颗" +
                        if (pkg.voucherAmountDouble > 0) "  代金券抵扣 ¥${pkg.voucherAmountDouble.toInt()}" else "",
                    color = AColorGrayText, fontSize = 13.sp
                )
            }
            // The price is formatted by formatPrice from priceDouble.
            Text("¥${formatPrice(pkg.priceDouble)}", color = AColorGold, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// ============ 流水 ============

/** 状态筛选：进行中 = 等待 / 出珠中；失败 = 失败 / 超时 / 需补放（设备失败）。 */
internal fun TxStatusFilter.matches(status: TxDeviceStatus): Boolean = when (this) {
    TxStatusFilter.ALL -> true
    TxStatusFilter.RUNNING -> status == TxDeviceStatus.PENDING || status == TxDeviceStatus.RUNNING
    TxStatusFilter.SUCCESS -> status == TxDeviceStatus.SUCCESS
    // NEEDS_MAKEUP is grouped under FAILED, so such records appear there and not under RUNNING.
    // The when is exhaustive, so a new filter value needs its own branch to compile.
    TxStatusFilter.FAILED -> status == TxDeviceStatus.FAILED || status == TxDeviceStatus.TIMEOUT ||
        status == TxDeviceStatus.NEEDS_MAKEUP
}

@Composable
private fun TransactionListTab(onResumeMakeup: (TransactionRecord) -> Unit) {
    val records by TransactionRepository.records.collectAsState()
    // Filters use remember, not rememberSaveable, so they return to ALL whenever the tab leaves
    // composition, for example after switching tabs.
    var status by remember { mutableStateOf(TxStatusFilter.ALL) }
    var category by remember { mutableStateOf(TxCategoryFilter.ALL) }
    // Recomputed on every recomposition. A null category means every category passes. For example,
    // RUNNING with ALL keeps records whose device status is PENDING or RUNNING, in any category.
    val shown = records.filter {
        status.matches(it.deviceStatus) && (category.category == null || it.category == category.category)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The menu reports an index that is mapped back through entries. The labels come from
            // the same entries, so the order always matches.
            TxFilterMenu("状态", status.label, TxStatusFilter.entries.map { it.label }) { status = TxStatusFilter.entries[it] }
            TxFilterMenu("分类", category.label, TxCategoryFilter.entries.map { it.label }) { category = TxCategoryFilter.entries[it] }
        }
        // Rebuilt on each recomposition so it sees the current filtered list and callback.
        val content = TransactionTabItemContent(shown, onResumeMakeup)
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(shown.size, TransactionTabItemKey({ (it as TransactionRecord).id }, shown),
                TransactionTabItemContentType(TransactionTabNullContentType, shown)) { content(this, it) }
        }
    }
}

@Composable
private fun TxFilterMenu(title: String, current: String, labels: List<String>, onSelect: (Int) -> Unit) {
    // The menu sits in a Box with the button so the dropdown opens next to it. Choosing an item
    // closes the menu before reporting the index.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }) { Text("$title：$current") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            labels.forEachIndexed { i, label ->
                DropdownMenuItem(text = { Text(label) }, onClick = { expanded = false; onSelect(i) })
            }
        }
    }
}

@Composable
internal fun TransactionRecordItem(record: TransactionRecord, onResumeMakeup: (TransactionRecord) -> Unit) {
    // Both whens are exhaustive over their enums, so a new status needs a label here before this
    // compiles.
    val apiText = when (record.apiStatus) {
        TxApiStatus.PENDING -> "待处理"; TxApiStatus.SUCCESS -> "成功"
        TxApiStatus.FAILED -> "失败"; TxApiStatus.SKIPPED -> "跳过"
    }
    val deviceText = when (record.deviceStatus) {
        TxDeviceStatus.PENDING -> "等待处理"; TxDeviceStatus.RUNNING -> "出珠中"
        TxDeviceStatus.SUCCESS -> "成功"; TxDeviceStatus.FAILED -> "失败"
        TxDeviceStatus.TIMEOUT -> "超时"; TxDeviceStatus.NEEDS_MAKEUP -> "需补放"
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(record.displayName, color = AColorDarkText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(record.formattedTime(), color = AColorGrayText, fontSize = 13.sp)
            }
            // The amount uses formatPrice and the pay method's display name. Balls are shown as
            // applied over total.
            Text(
                "金额 ¥${formatPrice(record.amountYuan)} ${record.payMethod.getDisplayName()}" +
                    "  弹珠 ${record.appliedBalls}/${record.totalBalls} 颗",
                color = AColorDarkText, fontSize = 13.sp
            )
            Text("接口：$apiText  设备：$deviceText", color = AColorGrayText, fontSize = 13.sp)
            record.failReason?.let { Text(it, color = AColorError, fontSize = 13.sp) }
            // 仍欠珠且能续出（购珠 / 会员取珠 / 核销，出珠中 / 需补放）才可继续出珠
            if (TransactionRepository.findActiveDispenseById(record.id) != null) {
                Button(onClick = { onResumeMakeup(record) },
                    colors = ButtonDefaults.buttonColors(containerColor = AColorGold)) { Text("继续出珠") }
            }
        }
    }
}

// ============ 投币记录 ============

@Composable
private fun CoinPayoutListTab() {
    // Collected records recompose the list. Each row is keyed by its date.
    val records by CoinPayoutRecordRepository.records.collectAsState()
    val content = CoinPayoutRecordItemContent(records)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(records.size, CoinPayoutRecordItemKeys({ (it as CoinPayoutDailyRecord).date }, records),
            CoinPayoutRecordItemContentTypes(CoinPayoutRecordDefaultContentType, records)) { content(this, it) }
    }
}

/**
 * Shows one day's record: the date on the left and its total coins in gold on the right.
 */
@Composable
internal fun CoinPayoutDailyRecordItem(record: CoinPayoutDailyRecord) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(record.date, color = AColorDarkText, fontSize = 15.sp)
            Text("投币出珠 ${record.totalCoins} 颗", color = AColorGold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
