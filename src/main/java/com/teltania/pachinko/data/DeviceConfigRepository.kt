/*
 * Stores two device settings in one SharedPreferences file: an integer ball threshold for the QR
 * guide, and a BottomNavVisibilityConfig serialized to JSON by Gson. Each call opens the
 * preferences from the context it is given, and nothing is cached between calls.
 */
package com.teltania.pachinko.data

import android.content.Context
import androidx.core.content.edit
import com.google.gson.Gson

object DeviceConfigRepository {
    private const val PREFS_NAME = "device_config"
    private const val KEY_BOTTOM_NAV = "bottom_nav_visibility"
    private const val KEY_QR_GUIDE_BALL_THRESHOLD = "qr_guide_ball_threshold"
    private val gson = Gson()

    fun loadQrGuideBallThreshold(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A threshold that was never saved reads as 500.
        return prefs.getInt(KEY_QR_GUIDE_BALL_THRESHOLD, 500)
    }

    fun saveQrGuideBallThreshold(context: Context, threshold: Int) {
        // A negative threshold throws IllegalArgumentException before anything is written.
        require(threshold >= 0)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putInt(KEY_QR_GUIDE_BALL_THRESHOLD, threshold) }
    }

    fun load(context: Context): BottomNavVisibilityConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_BOTTOM_NAV, null) ?: return BottomNavVisibilityConfig()
        // A missing key and unparseable JSON both yield a default-constructed config.
        return try { gson.fromJson(json, BottomNavVisibilityConfig::class.java) } catch (_: Throwable) { BottomNavVisibilityConfig() }
    }

    fun save(context: Context, config: BottomNavVisibilityConfig) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_BOTTOM_NAV, gson.toJson(config)) }
    }
}
