/*
 * Keeps at most one pending purchase order as JSON under a single SharedPreferences key, so it
 * survives restarts. Each save or removal bumps a revision counter that observers can collect to
 * know when to reload. The clear-on-completion paths remove the record only when a
 * device-successful transaction record matches it. All public methods lock the object, so nested
 * calls such as updateStage into load and save re-enter the same lock.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 待处理订单仓库
 * 使用SharedPreferences持久化存储待处理订单
 */
object PendingOrderRepository {

    private const val TAG = "PendingOrderRepo"
    private const val PREFS_NAME = "pending_order"
    private const val KEY_ORDER = "current"
    private val gson = Gson()

    /**
     * 待处理订单阶段
     */
    enum class Stage {
        /** 待确认付款 */
        AWAITING_CONFIRM,
        /** 已确认付款，已启动出弹 */
        DISPENSING
    }

    data class PendingOrder(
        /** 订单ID */
        val orderId: String,
        /** 订单号 */
        val orderNo: String,
        /** 购买ID */
        val buyId: String,
        /** 套餐包名 */
        val packageName: String,
        /** 弹珠数量 */
        val pinball: Int,
        /** 支付码 */
        val payCode: String,
        /** 支付码类型 */
        val payCodeType: String,
        /** 当前阶段 */
        val stage: Stage,
        /** 最后更新时间 */
        val updatedAt: Long,
        val channel: String? = null,
        val orderType: String? = null
    ) {
        val isVerificationOrder: Boolean
            get() = orderType == "VERIFICATION"
    }

    /**
     * Held only in memory, so it restarts at 0 in each process; its value is useful only as a
     * change signal, not as a count of stored edits.
     */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun save(context: Context, order: PendingOrder) {
        // The edit extension applies without waiting for disk, but the in-memory preferences
        // update at once, so a following load already sees the new JSON.
        prefs(context).edit {
            putString(KEY_ORDER, gson.toJson(order))
        }
        _revision.value += 1
        Log.d(TAG, "saved: orderId=${order.orderId}, stage=${order.stage}")
    }

    @Synchronized
    fun updateStage(context: Context, stage: Stage) {
        // With no stored or readable order this is a no-op, so a stage is never written without an
        // order.
        val order = load(context) ?: return
        save(context, order.copy(stage = stage, updatedAt = System.currentTimeMillis()))
    }

    /**
     * 加载待处理订单，不存在或解析失败返回null
     */
    @Synchronized
    fun load(context: Context): PendingOrder? {
        val json = prefs(context).getString(KEY_ORDER, null) ?: return null
        // A parse failure is logged and turned into null.
        return runCatching {
            gson.fromJson(json, PendingOrder::class.java)
        }.onFailure {
            Log.w(TAG, "load failed, clearing corrupted record", it)
        }.getOrNull()
    }

    @Synchronized
    fun clear(context: Context) {
        prefs(context).edit { remove(KEY_ORDER) }
        _revision.value += 1
        Log.d(TAG, "cleared")
    }

    /**
     * 设备成功完成后清理与该交易记录匹配的待处理订单。
     * 无待处理订单或订单不匹配时返回true；记录未成功或保存失败时返回false。
     */
    @Synchronized
    fun clearCompleted(context: Context, record: TransactionRecord): Boolean {
        if (record.deviceStatus != TxDeviceStatus.SUCCESS) return false

        val order = load(context)
        if (order == null) {
            Log.i(TAG, "完成清理无需执行: recordId=${record.id} 无待处理订单")
            return true
        }

        if (!order.matches(record)) {
            Log.i(TAG, "完成清理保留其他订单: recordId=${record.id} pendingOrderId=${order.orderId}")
            return true
        }

        // Uses commit rather than apply so a failed disk write can be reported as false; the
        // revision is bumped only after success.
        if (!prefs(context).edit().remove(KEY_ORDER).commit()) {
            Log.e(TAG, "完成清理保存失败: recordId=${record.id} orderId=${order.orderId}")
            return false
        }

        _revision.value += 1
        Log.i(TAG, "completed: recordId=${record.id}")
        return true
    }

    /** 若交易记录中已有与待处理订单匹配的成功记录，则清理该残留订单。 */
    @Synchronized
    fun reconcileCompleted(context: Context) {
        val order = load(context) ?: return
        // The first device-successful record in list order that matches is used.
        val record = TransactionRepository.records.value.firstOrNull { candidate ->
            candidate.deviceStatus == TxDeviceStatus.SUCCESS && order.matches(candidate)
        } ?: return
        Log.i(TAG, "核对到已完成订单残留: recordId=${record.id} orderId=${order.orderId}")
        // Since the chosen record is already SUCCESS, clearCompleted can only return false here on
        // a failed commit, and that result is ignored.
        clearCompleted(context, record)
    }

    private fun PendingOrder.matches(record: TransactionRecord): Boolean {
        val expectedCategory = if (isVerificationOrder) TxCategory.VERIFICATION else TxCategory.GUEST_BUY
        if (record.category != expectedCategory) return false
        // A non-blank API order id decides alone when the pending orderId is also non-blank: "A1"
        // against "A2" gives false, with no fallback to the order number.
        record.apiOrderId?.takeIf(String::isNotBlank)?.let { completedOrderId ->
            if (orderId.isNotBlank()) return completedOrderId == orderId
        }
        // Reached when either id is blank; a missing or blank order number means no match.
        return record.apiOrderNo?.takeIf(String::isNotBlank)?.let { completedOrderNo ->
            completedOrderNo == orderNo
        } ?: false
    }
}
