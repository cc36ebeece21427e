/*
 * Keeps the PinBall package list in private SharedPreferences as a Gson-serialized JSON string.
 * sync fetches the list for the current shop, sorts it and overwrites the cache. load reads that
 * cache back, so it returns an empty list until at least one sync has succeeded. Failed syncs
 * leave the earlier cache untouched.
 */
package com.teltania.pachinko.data

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.ApiService
import com.teltania.pachinko.data.net.PinballBuyItem
import com.teltania.pachinko.data.net.TokenManager

/**
 * PinBall 套餐配置仓库
 *
 * 使用方式：
 * 1. 调用 [sync] 从服务器拉取并缓存套餐
 * 2. UI 读取 [load] 获取套餐列表
 */
object PackageRepository {

    private const val PREFS_NAME = "package_config"
    private const val KEY_LIST = "package_list"
    private const val TAG = "PackageRepository"

    private val gson = Gson()
    private val listType = object : TypeToken<List<PinballBuyItem>>() {}.type

    // ── 读取本地缓存 ────────────────────────────────────────────────────────

    fun load(context: Context): List<PinballBuyItem> {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LIST, null) ?: return emptyList()
        // Malformed JSON throws inside runCatching and yields an empty list. A stored JSON null
        // makes fromJson return null, which the elvis operator also maps to empty.
        return runCatching { gson.fromJson<List<PinballBuyItem>>(json, listType) ?: emptyList() }
            .getOrDefault(emptyList())
    }

    // ── 从服务器同步并缓存 ──────────────────────────────────────────────────

    /**
     * 从 ApiService.getPinballPackages 拉取套餐（按 showSeq 排序）并写入本地缓存。
     * @param memberId 会员 ID（可为空字符串）
     * 失败或网络错误时原样返回服务端结果。
     */
    suspend fun sync(context: Context, memberId: String = ""): ApiResult<List<PinballBuyItem>> {
        // Runs before shopId is read, so the blank check below sees whatever state getOrRefresh
        // leaves behind.
        TokenManager.getOrRefresh()
        val shopId = TokenManager.shopId
        if (shopId.isBlank()) {
            Log.w(TAG, "shopId 为空，无法同步套餐")
            return ApiResult.Failure(-1, "门店 ID 为空，请先确保设备联网并完成激活")
        }
        return when (val result = ApiService.getPinballPackages(shopId, memberId)) {
            is ApiResult.Success -> {
                // showSeq is a string, and non-numeric values sort as 0. For example, "3", "x" and
                // "1" come out in the order "x", "1", "3". sortedBy is stable, so ties keep the
                // server's order.
                val sorted = result.data.sortedBy { it.showSeq.toIntOrNull() ?: 0 }
                // The sorted list, not the raw response, is what gets cached, so load returns the
                // same order.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit {
                    putString(KEY_LIST, gson.toJson(sorted))
                }
                Log.d(TAG, "已同步并缓存 ${sorted.size} 个套餐")
                ApiResult.Success(sorted)
            }
            is ApiResult.Failure -> result
            is ApiResult.NetworkError -> result
        }
    }
}
