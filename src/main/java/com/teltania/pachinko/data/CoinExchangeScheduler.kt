/*
 * Collects the dispensed pinball count from the payout manager into a saved pending total and
 * reports it to the server on a timer under an order id that is kept between attempts. init must
 * run first. It sets the context and hub that the other methods read, restores the report switch,
 * and starts two coroutines: one feeds addPinball and one runs the timer loop that calls
 * reportNow. The pending count, the current order id and the switch are all kept in one
 * SharedPreferences file, so they survive a process restart. addPinball and the success branch of
 * reportNow lock the same object monitor, so a deduction cannot overwrite pinballs added during
 * the network call.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * 投币--弹珠兑换上报调度器
 *
 * 业务逻辑：
 * 1. [init] 初始化调度器，pending 与 order_id 从持久化存储恢复。
 * 2. 监听派币总数变化，调用 [addPinball] 将增量累计到 pending。
 * 3. 每 30 分钟触发 [reportNow]：
 *    - 按套餐配置 coins1Yuan 将 pending 向上取整换算为 coin → 向服务器上报 coin 和 pinball。
 *    - 上报成功后 pending 扣除等量值，清零时清除 order_id，未清零时余下的一批换新 order_id。
 *    - 上报失败或网络错误不清除 pending 与 order_id，下次定时器重试（复用同一 order_id）。
 * 4. 所有状态通过 SharedPreferences 持久化，进程被杀或台机重启后可恢复继续上报。
 */
object CoinExchangeScheduler {

    private const val TAG = "CoinExchangeScheduler"

    /** 每 30 分钟上报一次。 */
    private const val REPORT_INTERVAL_MS = 30 * 60 * 1000L

    /** SharedPreferences 文件名。 */
    private const val PREFS_NAME = "coin_exchange_scheduler"

    /** pending 待兑换弹珠数。 */
    private const val KEY_PENDING_PINBALL = "pending_pinball"

    /** 当前一批待上报弹珠使用的 order_id（进程重启后复用）。 */
    private const val KEY_PENDING_ORDER_ID = "pending_order_id"

    /** 投币兑换上报开关（持久化）。 */
    private const val KEY_ENABLED = "enabled"

    /** 投币兑换上报总开关的 StateFlow（持久化）。 */
    private val _enabled = MutableStateFlow(false)

    @Volatile
    private var initialized = false

    /**
     * Assigned only in init; any method that reads hub or appContext before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hub: SerialPortHub
    private lateinit var appContext: Context

    /**
     * 初始化调度器，仅首次调用生效。
     *
     * pending 与 order_id 由 SharedPreferences 持久化，自动从上次进程状态恢复。
     * 启动两个协程：
     * 1. 监听 [SerialPayoutManager.coinInsertDispensedTotal]，每次变化将增量累加到 pending。
     * 2. 定时 [REPORT_INTERVAL_MS] 触发 [reportNow]。
     */
    fun init(
        context: Context,
        applicationScope: CoroutineScope,
        hub: SerialPortHub,
    ) {
        if (initialized) return
        initialized = true
        this.appContext = context.applicationContext
        this.hub = hub

        // 从持久化恢复上报开关状态
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _enabled.value = prefs.getBoolean(KEY_ENABLED, false)

        // 协程1：监听投币总数变化，将增量累加到 pending（投币开关仅控制是否向服务器上报，
        // 统计始终进行，以保证数据完整性）
        applicationScope.launch {
            // Starts at 0 in each process, so the first emitted total is counted in full; for
            // example, totals 0, 5, 12 add 5 and then 7.
            var lastAccounted = 0
            hub.payoutManager.coinInsertDispensedTotal.collect { total ->
                val delta = total - lastAccounted
                if (delta > 0) {
                    lastAccounted = total
                    addPinball(delta)
                } else {
                    // When the total falls, the baseline follows it down and nothing is
                    // subtracted; for example, 12 then 3 then 8 adds only 5.
                    lastAccounted = total
                }
            }
        }

        // 协程2：定时上报循环
        applicationScope.launch {
            while (isActive) {
                // 开关关闭时跳过本轮上报（pending 仍保持累积，开启后下轮自动补报）
                if (_enabled.value) {
                    delay(REPORT_INTERVAL_MS)
                } else {
                    // Suspends until the switch becomes true, then waits a full interval, so
                    // turning the switch on does not report at once.
                    _enabled.first { it } // 挂起等待开关打开
                    delay(REPORT_INTERVAL_MS)
                }
                // 开关已关闭或设备故障期间不上报（pending 保持累积，恢复后自动补报）
                if (!_enabled.value || MachineFaultManager.isActive) continue
                reportNow()
            }
        }

        Log.i(TAG, "CoinExchangeScheduler 已启动，pending=${pendingPinball()}，enabled=${isCoinExchangeEnabled()}")
    }

    /**
     * 累加弹珠数到待兑换 pending。
     *
     * 首次有 pending（pending 从 0 变为 pinballs > 0）且尚无 order_id 时同步生成一个 order_id，
     * 确保同一批积累只占一个单号。
     */
    @Synchronized
    fun addPinball(pinballs: Int) {
        // Zero or negative increments are ignored, so pending never decreases here.
        if (pinballs <= 0) return
        val current = pendingPinball()
        val newPending = current + pinballs
        persistPending(newPending)
        // A new id is created only when a fresh batch starts; increments to an unsent batch keep
        // its id.
        if (current <= 0 && pendingOrderId().isBlank()) {
            persistPendingOrderId(generateOrderId())
        }
        Log.d(TAG, "addPinball +$pinballs → pending=$newPending")
    }

    /** 当前待兑换弹珠数（读取持久值）。 */
    fun pendingPinball(): Int =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_PENDING_PINBALL, 0)

    /**
     * 立即向服务器上报一轮投币兑换。
     *
     * - 开关关闭或 pending == 0：跳过，不发起网络请求。
     * - pending > 0：生成/复用 order_id → 调用 [ApiService.exchangeCoinForPinball] → 成功时扣除 pending。
     * - 上报失败：pending 与 order_id 不变，等待下次重试（复用同一 order_id）。
     */
    suspend fun reportNow() {
        if (!isCoinExchangeEnabled()) {
            Log.d(TAG, "reportNow: 投币兑换上报已关闭，跳过")
            return
        }
        // The whole stored pending is sent as one batch; this snapshot is what a successful report
        // later deducts.
        val delta = pendingPinball()
        if (delta <= 0) {
            Log.d(TAG, "reportNow: delta=0，跳过")
            return
        }

        // Worked example: pending 25 with coins1Yuan 10 gives ceil(2.5) = 3 coin.
        val coin = calculateCoin(delta)
        if (coin == null) {
            // 套餐配置未就绪（coinPackageConfig null 或 coins1Yuan <= 0），跳过上报但保留
            // pending 与 order_id，配置就绪后的下一轮再上报。
            Log.w(TAG, "套餐配置未就绪（coinPackageConfig null 或 coins1Yuan=0），跳过上报，delta 保留")
            return
        }
        // 复用已生成的 orderId，没有则生成新的并持久化
        val orderId = pendingOrderId().ifBlank { generateOrderId().also { persistPendingOrderId(it) } }
        val busydate = busydateFmt.format(Date())

        Log.i(TAG, "reportNow → orderId=$orderId, coin=$coin, pinball=$delta, busydate=$busydate")

        when (val result = ApiService.exchangeCoinForPinball(orderId, coin, delta, busydate)) {
            is ApiResult.Success -> {
                Log.i(TAG, "上报成功 ← order_id=${result.data.orderId}, coin=${result.data.coin}, pinball=${result.data.pinball}")
                // 从当前 pending 扣除本次上报量（不直接置 0，避免覆盖上报期间新增的 pinball）；
                // 与 addPinball 同锁，上报期间的累加不会被覆盖
                synchronized(this) {
                    // Pending is read again under the lock. For example, with a snapshot of 25 and
                    // 8 added during the call, pending is 33, remaining is 8, and those 8 get a
                    // fresh id; coerceAtLeast keeps the value from going below zero.
                    val remaining = (pendingPinball() - delta).coerceAtLeast(0)
                    persistPending(remaining)
                    if (remaining <= 0) {
                        persistPendingOrderId("")
                        Log.d(TAG, "pending 已清零，order_id 已清除")
                    } else {
                        // 剩余的是上报期间新增的一批：本单号已入账，换新单号
                        persistPendingOrderId(generateOrderId())
                        Log.d(TAG, "上报成功，pending=$remaining（本次已上报 $delta）")
                    }
                }
            }
            is ApiResult.Failure -> {
                // Nothing is changed, so the next cycle sends the same id with the pending value
                // at that time, which may be larger.
                Log.w(TAG, "上报失败 [${result.code}]: ${result.message}，delta 与 order_id 保留，下次重试（复用同一单号）")
            }
            is ApiResult.NetworkError -> {
                Log.w(TAG, "上报网络错误: ${result.cause.message}，delta 与 order_id 保留，下次重试（复用同一单号）")
            }
        }
    }

    /**
     * 按套餐配置的 coins1Yuan 将弹珠数换算为 coin 数，向上取整。
     *
     * null 表示配置未就绪（coinPackageConfig null 或 coins1Yuan <= 0）—— 调用方应跳过
     * 本轮上报，保留 pending 不丢。
     */
    private fun calculateCoin(pinball: Int): Int? {
        val config = hub.deviceManager.coinPackageConfig.value
        // takeIf turns zero or a negative rate into null, which also prevents a division by zero
        // below.
        val coinsPerYuan = config?.coins1Yuan?.takeIf { it > 0 } ?: return null
        return Math.ceil(pinball.toDouble() / coinsPerYuan).toInt()
    }

    /** 生成随机 order_id：前缀 "c" + 15 位随机字符（a-z、0-9）。 */
    private fun generateOrderId(): String {
        // Gives 16 characters in total: the prefix plus 15 characters picked from ORDER_ID_CHARS.
        return "c" + (1..15).map { ORDER_ID_CHARS.random() }.joinToString("")
    }

    // ── SharedPreferences 持久化工具 ────────────────────────────────────────────

    private fun persistPending(value: Int) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putInt(KEY_PENDING_PINBALL, value) }
    }

    /**
     * The elvis operator turns a null from getString into an empty string, so callers can use
     * isBlank.
     */
    private fun pendingOrderId(): String =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_ORDER_ID, "") ?: ""

    private fun persistPendingOrderId(value: String) {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putString(KEY_PENDING_ORDER_ID, value) }
    }

    /** 当前投币兑换上报开关状态。关闭时定时器保持静默，pending 仍正常累积不会丢失。 */
    fun isCoinExchangeEnabled(): Boolean = _enabled.value

    /** 打开/关闭投币兑换上报总开关，状态写入 SharedPreferences 持久化。 */
    fun setCoinExchangeEnabled(enabled: Boolean) {
        // The in-memory value is set first; the timer loop suspended in first resumes from this
        // assignment.
        _enabled.value = enabled
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putBoolean(KEY_ENABLED, enabled) }
        Log.i(TAG, "投币兑换上报开关: ${if (enabled) "开启" else "关闭"}")
    }

    // ── 常量 ────────────────────────────────────────────────────────────────────

    /** 用于拼装 order_id 的字符集合（a-z 和 0-9）。 */
    private val ORDER_ID_CHARS = ('a'..'z') + ('0'..'9')

    /** 交易时间格式（本地时间，精度到秒）。 */
    private val busydateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
}
