/*
 * Holds the selected ApiRegion in a StateFlow, saves it in SharedPreferences, and derives BASE_URL
 * from it on each read. init must run before selectRegion because preferences is lateinit. Until
 * init runs, region reads TEST.
 */
package com.teltania.pachinko.data.net

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ApiConfig {
    private const val REGION_KEY = "region"

    private lateinit var preferences: SharedPreferences

    private val _region = MutableStateFlow(ApiRegion.TEST)
    val region: StateFlow<ApiRegion> = _region.asStateFlow()

    /**
     * This is read on every access, so it always reflects the currently selected region.
     * 设了系统属性 pachinko.server（如 http://127.0.0.1:8080）时改用它，指向本机的后台替身。
     */
    val BASE_URL: String
        get() = System.getProperty("pachinko.server") ?: _region.value.baseUrl

    fun init(context: Context) {
        preferences = context.getSharedPreferences("api_config", Context.MODE_PRIVATE)
        val savedName = preferences.getString(REGION_KEY, null)
        // A missing or unknown saved name falls back to TEST.
        _region.value = ApiRegion.entries.firstOrNull { it.name == savedName } ?: ApiRegion.TEST
    }

    fun selectRegion(region: ApiRegion) {
        // Picking the current region does nothing: no write, no token reset and no new emission.
        if (_region.value == region) return

        preferences.edit().putString(REGION_KEY, region.name).apply()
        // Token and shop id are cleared before the new region is emitted, so collectors never see
        // the new region alongside old credentials.
        TokenManager.invalidate()
        TokenManager.shopId = ""
        _region.value = region
    }

    const val PUBLIC_KEY = "YOUR_PUBLIC_KEY"
    const val PRIVATE_KEY = "YOUR_PRIVATE_KEY"

    const val CONNECT_TIMEOUT_SEC = 10L
    const val READ_TIMEOUT_SEC = 10L
}
