/*
 * Keeps a list of transaction records in memory, publishes it through a StateFlow and mirrors it
 * as one JSON string in SharedPreferences. init must run first: it loads the current list, or
 * converts the older list, drops records older than the retention window and writes the result
 * back when anything was dropped. Each updater takes the shared lock, finds the record by id and
 * builds a changed copy of the whole list. It persists that copy before replacing the flow value,
 * and most updaters skip publishing when a synchronous write fails. The find methods read the
 * current flow value without taking the lock.
 */
package com.teltania.pachinko.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.lang.reflect.Type
import java.util.UUID

object TransactionRepository {
    private const val PREFS_NAME = "transaction_records"
    private const val LEGACY_KEY = "record_list"
    private const val KEY_LIST = "record_list_v2"
    private const val RETENTION_DAYS = 7L
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, which is seven days.
     */
    private const val RETENTION_MS = RETENTION_DAYS * 24 * 3600 * 1000

    private val gson = Gson()
    /**
     * Serializes every read-modify-write of _records together with its disk write, so two
     * concurrent updates cannot overwrite each other's copy of the list.
     */
    private val lock = Any()
    private val _records = MutableStateFlow<List<TransactionRecord>>(emptyList())
    val records: StateFlow<List<TransactionRecord>> = _records.asStateFlow()

    /**
     * Volatile so that the unlocked check in init and in ensureInit sees the value written inside
     * the lock.
     */
    @Volatile private var initialized = false
    private lateinit var appContext: Context

    /**
     * Double-checked: the first test skips the lock once loading is done, and the second stops a
     * thread that waited on the lock from loading again.
     */
    fun init(context: Context) {
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            appContext = context.applicationContext
            // The v2 key wins; the legacy list is read only when the v2 key is absent or fails to
            // parse, and an empty list is the last fallback.
            val loaded = loadFromDisk() ?: migrateLegacy() ?: emptyList()
            val pruned = prune(loaded)
            _records.value = pruned
            // Writes back only when pruning removed records, using the default asynchronous apply.
            if (pruned.size != loaded.size) persist(pruned)
            initialized = true
        }
    }

    /**
     * Delegates to upsert, which inserts a new id at the front or replaces an existing one while
     * keeping its original createdAt.
     */
    fun create(record: TransactionRecord): String {
        ensureInit()
        upsert(record)
        return record.id
    }

    /** 仅更新接口返回字段，不改动设备状态。 */
    fun updateApi(
        id: String,
        apiOrderId: String? = null,
        apiOrderNo: String? = null,
        apiStatus: TxApiStatus? = null,
        apiError: String? = null
    ) {
        ensureInit()
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return
            val old = list[idx]
            // A null argument keeps the old value, so this method can never clear a field back to
            // null.
            val updated = old.copy(
                updatedAt = System.currentTimeMillis(),
                apiOrderId = apiOrderId ?: old.apiOrderId,
                apiOrderNo = apiOrderNo ?: old.apiOrderNo,
                apiStatus = apiStatus ?: old.apiStatus,
                apiError = apiError ?: old.apiError
            )
            val next = ArrayList(list).also { it[idx] = updated }
            // This write is asynchronous, and persist then always reports success, so the new list
            // is always published.
            if (!persist(next, synchronously = false)) return
            _records.value = next
        }
    }

    /**
     * 出球状态更新：已成功的记录只有在唯一码不同时才会被改写。
     * 返回值表示记录是否找到并写入成功。
     */
    fun updateDeviceByPayout(
        id: String,
        totalBalls: Int? = null,
        remainingBalls: Int? = null,
        deviceStatus: TxDeviceStatus? = null,
        failReason: String? = null,
        uniqueCodeHex: String? = null
    ): Boolean {
        ensureInit()
        // These three statuses use commit, which blocks until the write finishes and makes the
        // method return false if it fails. Other statuses are written with apply.
        val persistSynchronously = deviceStatus == TxDeviceStatus.SUCCESS ||
            deviceStatus == TxDeviceStatus.RUNNING ||
            deviceStatus == TxDeviceStatus.NEEDS_MAKEUP
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return false
            val old = list[idx]
            // A record already at SUCCESS is kept as is unless a different unique code arrives.
            // The unchanged list is still persisted, and the method returns true.
            val updated = if (old.deviceStatus == TxDeviceStatus.SUCCESS &&
                (uniqueCodeHex == null || uniqueCodeHex == old.uniqueCodeHex)
            ) old else {
                // The total never shrinks. For example, with an old total of 10, totalBalls 8 and
                // remainingBalls 3, total stays 10 and applied becomes 7. A remaining of -2 is
                // raised to 0, which gives applied 10.
                val total = maxOf(totalBalls ?: old.totalBalls, old.totalBalls)
                val remaining = (remainingBalls ?: old.remainingBalls).coerceAtLeast(0)
                val applied = (total - remaining).coerceAtLeast(0)
                val finalStatus = deviceStatus ?: old.deviceStatus
                // failReason is taken exactly as passed, so a null clears an earlier reason. A
                // null or blank uniqueCodeHex keeps the stored code.
                old.copy(
                    updatedAt = System.currentTimeMillis(),
                    uniqueCodeHex = uniqueCodeHex?.takeIf { it.isNotBlank() } ?: old.uniqueCodeHex,
                    totalBalls = total,
                    appliedBalls = applied,
                    remainingBalls = remaining,
                    deviceStatus = finalStatus,
                    failReason = failReason
                )
            }
            val next = ArrayList(list).also { it[idx] = updated }
            // 成功、运行中或待补单时同步落盘。
            if (!persist(next, synchronously = persistSynchronously)) return false
            _records.value = next
            return true
        }
    }

    /** 标记为待补单。 */
    fun markMakeup(id: String) {
        ensureInit()
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return
            // Only sets the makeup flag and the timestamp; deviceStatus is left unchanged.
            val updated = list[idx].copy(
                updatedAt = System.currentTimeMillis(),
                makeup = true
            )
            val next = ArrayList(list).also { it[idx] = updated }
            if (!persist(next, synchronously = false)) return
            _records.value = next
        }
    }

    /**
     * 存卡状态更新：已投球数只增不减，总球数不小于已投球数。
     */
    fun updateDeviceBySave(
        id: String,
        appliedBalls: Int? = null,
        deviceStatus: TxDeviceStatus? = null,
        failReason: String? = null,
        snCodeHex: String? = null
    ) {
        ensureInit()
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return
            val old = list[idx]
            // The applied count only grows. With an old value of 5, an argument of 3 keeps 5. With
            // an argument of 8 and an old total of 6, applied becomes 8 and total becomes 8.
            // remainingBalls is not recalculated here.
            val applied = maxOf(appliedBalls ?: old.appliedBalls, old.appliedBalls)
            val total = maxOf(applied, old.totalBalls)
            val finalStatus = deviceStatus ?: old.deviceStatus
            val finalFail = failReason ?: old.failReason
            // A null or blank code keeps the stored SN.
            val finalSn = snCodeHex.takeIf { !it.isNullOrBlank() } ?: old.snCodeHex
            val updated = old.copy(
                updatedAt = System.currentTimeMillis(),
                snCodeHex = finalSn,
                totalBalls = total,
                appliedBalls = applied,
                deviceStatus = finalStatus,
                failReason = finalFail
            )
            val next = ArrayList(list).also { it[idx] = updated }
            if (!persist(next, synchronously = false)) return
            _records.value = next
        }
    }

    /**
     * Active means any status other than SUCCESS, FAILED or TIMEOUT. A blank code returns null
     * before ensureInit, so that call never throws. The list is ordered by createdAt, newest
     * first, so the newest matching record is returned.
     */
    fun findActiveByUniqueCode(uniqueCodeHex: String): TransactionRecord? {
        if (uniqueCodeHex.isBlank()) return null
        ensureInit()
        return _records.value.firstOrNull {
            it.uniqueCodeHex == uniqueCodeHex &&
                it.deviceStatus !in setOf(TxDeviceStatus.SUCCESS, TxDeviceStatus.FAILED, TxDeviceStatus.TIMEOUT)
        }
    }

    fun findActiveBySnCode(snCodeHex: String): TransactionRecord? {
        if (snCodeHex.isBlank()) return null
        ensureInit()
        return _records.value.firstOrNull {
            it.snCodeHex == snCodeHex &&
                it.deviceStatus !in setOf(TxDeviceStatus.SUCCESS, TxDeviceStatus.FAILED, TxDeviceStatus.TIMEOUT)
        }
    }

    /** 按编号查找仍在出球中的交易。 */
    fun findActiveDispenseById(id: String): TransactionRecord? {
        // Matches only a dispensing category (GUEST_BUY, MEMBER_TAKE, VERIFICATION) that is still
        // RUNNING or NEEDS_MAKEUP.
        if (id.isBlank()) return null
        ensureInit()
        return _records.value.firstOrNull {
            it.id == id &&
                it.category in setOf(TxCategory.GUEST_BUY, TxCategory.MEMBER_TAKE, TxCategory.VERIFICATION) &&
                it.deviceStatus in setOf(TxDeviceStatus.RUNNING, TxDeviceStatus.NEEDS_MAKEUP)
        }
    }

    /**
     * Has no ensureInit, so before init it returns null from the empty list. Across the three
     * dispensing categories it picks the pending record with the latest updatedAt.
     */
    fun findActiveDispenseForResume(): TransactionRecord? {
        return _records.value
            .asSequence()
            .filter {
                it.category == TxCategory.GUEST_BUY ||
                    it.category == TxCategory.MEMBER_TAKE ||
                    it.category == TxCategory.VERIFICATION
            }
            .filter { it.deviceStatus == TxDeviceStatus.RUNNING || it.deviceStatus == TxDeviceStatus.NEEDS_MAKEUP }
            .maxByOrNull { it.updatedAt }
    }

    /** 只恢复真正非终态购买。 */
    fun findActivePurchaseForResume(): TransactionRecord? {
        // The order differs from findActiveDispenseForResume: this takes the most recently updated
        // GUEST_BUY record first and returns it only if that record is still pending. An older
        // pending purchase behind a newer finished one is therefore not returned.
        return _records.value.asSequence()
            .filter { it.category == TxCategory.GUEST_BUY }
            .maxByOrNull { it.updatedAt }
            ?.takeIf { it.deviceStatus == TxDeviceStatus.RUNNING || it.deviceStatus == TxDeviceStatus.NEEDS_MAKEUP }
    }

    /**
     * Same selection as findActivePurchaseForResume, restricted to MEMBER_TAKE; the VERIFICATION
     * variant below follows the same pattern.
     */
    fun findActiveWithdrawForResume(): TransactionRecord? {
        return _records.value.asSequence()
            .filter { it.category == TxCategory.MEMBER_TAKE }
            .maxByOrNull { it.updatedAt }
            ?.takeIf { it.deviceStatus == TxDeviceStatus.RUNNING || it.deviceStatus == TxDeviceStatus.NEEDS_MAKEUP }
    }

    fun findActiveVerificationForResume(): TransactionRecord? {
        return _records.value.asSequence()
            .filter { it.category == TxCategory.VERIFICATION }
            .maxByOrNull { it.updatedAt }
            ?.takeIf { it.deviceStatus == TxDeviceStatus.RUNNING || it.deviceStatus == TxDeviceStatus.NEEDS_MAKEUP }
    }

    // ---- 内部工具 ----

    private fun ensureInit() {
        // check throws IllegalStateException with this message.
        check(initialized) { "TransactionRepository.init(context) must be called before use" }
    }

    /**
     * The general form of the locked find, copy, persist and publish sequence. It returns false
     * when the id is missing or a synchronous commit fails.
     */
    private fun mutate(
        id: String,
        persistSynchronously: Boolean = false,
        transform: (TransactionRecord) -> TransactionRecord
    ): Boolean {
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == id }
            if (idx < 0) return false
            val updated = transform(list[idx])
            val next = ArrayList(list).also { it[idx] = updated }
            if (!persist(next, persistSynchronously)) return false
            _records.value = next
            return true
        }
    }

    private fun upsert(record: TransactionRecord) {
        synchronized(lock) {
            val list = _records.value
            val idx = list.indexOfFirst { it.id == record.id }
            val finalRecord = if (idx >= 0) {
                // A replacement keeps the stored createdAt, so resubmitting a record never extends
                // its retention, and updatedAt is stamped now.
                record.copy(createdAt = list[idx].createdAt, updatedAt = System.currentTimeMillis())
            } else record
            val next = if (idx >= 0) ArrayList(list).also { it[idx] = finalRecord }
            else listOf(finalRecord) + list
            // Pruning here re-sorts the list and can drop the given record itself if its createdAt
            // is already past the cutoff.
            val pruned = prune(next)
            persist(pruned)
            // Published whatever the write returns; the asynchronous apply reports success in any
            // case.
            _records.value = pruned
        }
    }

    private fun prune(list: List<TransactionRecord>): List<TransactionRecord> {
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        // A record created exactly at the cutoff is kept. sortedByDescending is stable, so records
        // with the same createdAt keep their relative order.
        return list.asSequence()
            .filter { it.createdAt >= cutoff }
            .sortedByDescending { it.createdAt }
            .toList()
    }

    private fun persist(list: List<TransactionRecord>, synchronously: Boolean = false): Boolean {
        // Every write serializes the whole list under the v2 key, replacing the previous string.
        val editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LIST, gson.toJson(list))
        // commit returns the real write result; apply only queues the write, so true is reported.
        return if (synchronously) editor.commit() else { editor.apply(); true }
    }

    private fun loadFromDisk(): List<TransactionRecord>? {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns null when the key is absent, and the runCatching below also turns a parse
        // exception into null, so init then falls back to the legacy key.
        val json = prefs.getString(KEY_LIST, null) ?: return null
        val type: Type = object : TypeToken<List<TransactionRecord>>() {}.type
        return runCatching { gson.fromJson<List<TransactionRecord>>(json, type) }.getOrNull()
    }

    /** 旧版本 v1 JSON 列表映射到新结构。fresh install 时直接返回 null。 */
    private fun migrateLegacy(): List<TransactionRecord>? {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyJson = prefs.getString(LEGACY_KEY, null) ?: return null
        val migrated = runCatching {
            // Any malformed element throws inside runCatching, which discards the whole migration
            // rather than keeping a partial list.
            val arr = gson.fromJson(legacyJson, JsonArray::class.java)
            arr.map { element ->
                val obj = element.asJsonObject
                // A PAYOUT entry becomes GUEST_BUY with its code in uniqueCodeHex. Any other type
                // becomes MEMBER_SAVE, with the same JSON field moved into snCodeHex.
                val isPayout = obj.get("type")?.asString == "PAYOUT"
                val totalBalls = obj.get("totalBalls")?.asInt ?: 0
                val remaining = obj.get("remainingBalls")?.asInt ?: 0
                // An entry without a success field is treated as successful.
                val legacySuccess = obj.get("success")?.asBoolean ?: true
                val now = System.currentTimeMillis()
                // Each migrated record gets a new random id, so old entries have no stable
                // identifier.
                val id = UUID.randomUUID().toString()
                // A missing timestamp becomes the migration time, which keeps that record for a
                // full retention window.
                val ts = obj.get("timestamp")?.asLong ?: now
                val category = if (isPayout) TxCategory.GUEST_BUY else TxCategory.MEMBER_SAVE
                val packageName = obj.get("packageName")?.asString ?: ""
                val amountFen = obj.get("amountFen")?.asInt ?: 0
                TransactionRecord(
                    id = id,
                    createdAt = ts,
                    category = category,
                    packageName = packageName,
                    amountFen = amountFen,
                    apiStatus = TxApiStatus.SUCCESS,
                    snCodeHex = if (isPayout) "" else obj.get("uniqueCodeHex")?.asString ?: "",
                    uniqueCodeHex = if (isPayout) obj.get("uniqueCodeHex")?.asString ?: "" else "",
                    totalBalls = totalBalls,
                    appliedBalls = (totalBalls - remaining).coerceAtLeast(0),
                    remainingBalls = remaining,
                    deviceStatus = if (legacySuccess) TxDeviceStatus.SUCCESS else TxDeviceStatus.FAILED
                )
            }
        }.getOrNull()
        // The legacy key is removed even when parsing failed, so migration is attempted only once;
        // the migrated list moves to the v2 key in the same edit.
        val editor = prefs.edit().remove(LEGACY_KEY)
        if (migrated != null) editor.putString(KEY_LIST, gson.toJson(migrated))
        editor.apply()
        return migrated
    }
}
