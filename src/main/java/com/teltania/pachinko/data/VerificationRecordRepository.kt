/*
 * Holds the records, newest first, in a read-only StateFlow and mirrors them to SharedPreferences
 * as one JSON string. init must run before add; it loads the stored list, drops entries past the
 * retention window and writes back only if any were dropped. add prepends under the same lock,
 * prunes, publishes and persists, so the flow and the disk follow each change.
 */
package com.teltania.pachinko.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 验券记录仓库：
 * 用 SharedPreferences 持久化，
 * 初始化和新增时清理 7 天以上记录。
 *
 * 线程安全：内部 StateFlow 状态的更新用 lock 串行化。
 */
object VerificationRecordRepository {

    private const val PREFS_NAME = "verification_records"
    private const val KEY_LIST = "vr_list_v1"
    private const val RETENTION_DAYS = 7L
    /**
     * 7 days × 86,400,000 ms = 604,800,000 ms.
     */
    private const val RETENTION_MS = RETENTION_DAYS * 24 * 60 * 60 * 1000L

    private val gson = Gson()
    private val lock = Any()

    private val _records = MutableStateFlow<List<VerificationRecord>>(emptyList())
    val records: StateFlow<List<VerificationRecord>> = _records.asStateFlow()

    // 由 init(context) 设置为 applicationContext
    private lateinit var appContext: Context
    /**
     * Volatile so that the unlocked fast-path check in init sees a write made inside the lock by
     * another thread.
     */
    @Volatile private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            appContext = context.applicationContext
            val loaded = loadFromDisk().orEmpty()
            val pruned = prune(loaded)
            _records.value = pruned
            // 把过期清理写回磁盘
            if (pruned.size != loaded.size) persistAsync(pruned)
            initialized = true
        }
    }

    fun add(record: VerificationRecord) {
        ensureInit()
        // 新记录放前面；在锁内落盘，较旧的列表不会晚于较新的写入
        synchronized(lock) {
            val merged = ArrayList<VerificationRecord>(_records.value.size + 1)
            merged.add(record)
            merged.addAll(_records.value)
            // Pruning also re-sorts by createdAt, so a new record with an older timestamp does not
            // stay at the front.
            val pruned = prune(merged)
            _records.value = pruned
            persistAsync(pruned)
        }
    }

    private fun ensureInit() {
        check(initialized) { "VerificationRecordRepository.init(context) must be called before use" }
    }

    private fun prune(list: List<VerificationRecord>): List<VerificationRecord> {
        // A record exactly at the cutoff is kept: one created at now minus 604,800,000 ms stays,
        // and one a millisecond older is dropped.
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        return list.asSequence()
            .filter { it.createdAt >= cutoff }
            .sortedByDescending { it.createdAt }
            .toList()
    }

    private fun persistAsync(list: List<VerificationRecord>) {
        // apply() 内部异步写盘
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_LIST, gson.toJson(list)) }
    }

    private fun loadFromDisk(): List<VerificationRecord>? {
        val raw = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LIST, null) ?: return null
        return try {
            val type = object : TypeToken<List<VerificationRecord>>() {}.type
            gson.fromJson<List<VerificationRecord>>(raw, type)
        } catch (_: Throwable) {
            null
        }
    }
}
