/*
 * Keeps a rolling seven-day history of daily coin payout totals, stored as a JSON date-to-count
 * map in SharedPreferences. init must run once before add: it loads the stored map, drops days
 * outside the window, and publishes a newest-first list through records. Each add increments
 * today's total under the lock, prunes again, swaps in the new map and list, and writes the whole
 * map back.
 */
package com.teltania.pachinko.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoinPayoutRecordRepository {
    private const val PREFS_NAME = "coin_payout_records"
    private const val KEY_MAP = "daily_map_v1"
    private const val RETENTION_DAYS = 7

    private val gson = Gson()
    private val lock = Any()

    @Volatile
    private var initialized = false
    private lateinit var appContext: Context

    /**
     * Zero-padded yyyy-MM-dd strings order the same way as text and as dates, which prune's >=
     * test and toList's sort depend on.
     */
    private val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    @Volatile
    private var currentMap: Map<String, Int> = emptyMap()

    private val _records = MutableStateFlow<List<CoinPayoutDailyRecord>>(emptyList())
    val records: StateFlow<List<CoinPayoutDailyRecord>> = _records.asStateFlow()

    fun init(context: Context) {
        // Checked again inside the lock so concurrent callers load only once; a context passed to
        // any later call is ignored.
        if (initialized) return
        synchronized(lock) {
            if (initialized) return
            appContext = context.applicationContext
            val loaded = loadFromDisk()
            val pruned = prune(loaded)
            currentMap = pruned
            _records.value = toList(pruned)
            // Storage is rewritten only when pruning dropped stale days.
            if (pruned.size != loaded.size) persistAsync(pruned)
            initialized = true
        }
    }

    fun add(coins: Int) {
        if (coins <= 0) return
        ensureInit()
        synchronized(lock) {
            // The shared formatter is used only under the lock, as prune uses it.
            val today = dateFmt.format(Date())
            val mutable = currentMap.toMutableMap()
            val old = mutable[today] ?: 0
            mutable[today] = old + coins
            val pruned = prune(mutable)
            currentMap = pruned
            _records.value = toList(pruned)
            // Written under the lock, so an older map is never stored after a newer one. edit without
            // commit applies asynchronously.
            persistAsync(pruned)
        }
    }

    private fun ensureInit() {
        // Throws IllegalStateException when add runs before init.
        if (!initialized) error("CoinPayoutRecordRepository.init(context) must be called before use")
    }

    private fun toList(map: Map<String, Int>): List<CoinPayoutDailyRecord> =
        map.entries.sortedByDescending { it.key }.map { CoinPayoutDailyRecord(it.key, it.value) }

    private fun prune(map: Map<String, Int>): Map<String, Int> {
        val cal = Calendar.getInstance()
        // 包括今天总共7天: 往前 6 天
        cal.add(Calendar.DAY_OF_YEAR, -(RETENTION_DAYS - 1))
        // With RETENTION_DAYS 7 the cutoff is six days back; a key equal to it is kept and
        // anything earlier is dropped.
        val earliest = dateFmt.format(cal.time)
        val result = mutableMapOf<String, Int>()
        for ((d, c) in map) if (d >= earliest) result[d] = c
        return result
    }

    private fun loadFromDisk(): Map<String, Int> {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_MAP, null) ?: return emptyMap()
        return try {
            // Corrupt JSON is caught below and treated as an empty history.
            gson.fromJson(json, object : TypeToken<Map<String, Int>>() {}.type)
        } catch (_: Throwable) { emptyMap() }
    }

    private fun persistAsync(map: Map<String, Int>) {
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_MAP, gson.toJson(map)) }
    }
}
