/*
 * Tracks the machine's remaining ball count in a StateFlow and mirrors each change to
 * SharedPreferences. init loads the stored value, defaulting to 10,000. reset, add and consume are
 * synchronized; each clamps the result at zero, publishes it, and persists it.
 */
package com.teltania.pachinko.data

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MachineBallsRepository {
    private const val PREFS_NAME = "machine_balls_prefs"
    private const val KEY_REMAINING = "remaining_balls"
    private const val DEFAULT_VALUE = 10_000
    const val ENABLE_STOCK_PRE_CHECK: Boolean = false

    @Volatile private var appContext: Context? = null
    private val _count = MutableStateFlow(DEFAULT_VALUE)
    val count: StateFlow<Int> = _count.asStateFlow()

    fun init(context: Context) {
        appContext = context.applicationContext
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getInt(KEY_REMAINING, DEFAULT_VALUE)
        _count.value = stored
    }

    @Synchronized
    fun reset(newCount: Int) {
        val v = newCount.coerceAtLeast(0)
        _count.value = v
        persist(v)
    }

    @Synchronized
    fun add(amount: Int): Int {
        // A zero or negative amount changes nothing and just returns the current count.
        if (amount <= 0) return _count.value
        val newValue = (_count.value + amount).coerceAtLeast(0)
        _count.value = newValue
        persist(newValue)
        return newValue
    }

    @Synchronized
    fun consume(amount: Int): Int {
        if (amount <= 0) return _count.value
        // Clamped at zero: with 30 left, consume(50) yields 0 rather than -20.
        val newValue = (_count.value - amount).coerceAtLeast(0)
        _count.value = newValue
        persist(newValue)
        return newValue
    }

    @Synchronized
    fun current(): Int = _count.value

    private fun persist(value: Int) {
        // Before init, appContext is null, so changes update the flow but are not saved.
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit { putInt(KEY_REMAINING, value) }
    }
}
