/*
 * Caches a bearer token in a singleton and fetches a new one from the backend by device MAC when
 * the cache is empty. getOrRefresh checks the cache, then takes a mutex and checks again, so
 * concurrent callers share one request. forceRefresh clears the cache before fetching. A
 * successful response also updates shopId.
 */
package com.teltania.pachinko.data.net

import android.util.Log
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Bearer Token 生命周期管理器（单例）。
 *
 *  Token 刷新策略：调用 [forceRefresh] 重新拉取。
 */
object TokenManager {

    private const val TAG = "TokenManager"
    /**
     * Only one fetch runs at a time; waiters then see the stored token at the second check.
     */
    private val fetchMutex = Mutex()

    @Volatile
    private var _token: String? = null

    /** 设备 MAC，拉取 token 时使用 */
    var deviceMac: String = ""

    /**
     * 当前缓存的 token。
     */
    val peek: String?
        get() = _token

    /**
     * 读取当前缓存的 token（peek）。
     */
    internal fun peek(): String? = _token

    /**
     * 显式地作废当前 token。
     */
    fun invalidate() {
        _token = null
        Log.d(TAG, "token 已作废（显式 invalidate）")
    }

    /**
     * 已废弃，等同于 [peek]。
     */
    @Deprecated("Use peek() instead", ReplaceWith("peek()"))
    internal fun consume(): String? = peek()

    /** 更新缓存的 token */
    internal fun store(token: String) {
        _token = token
        Log.d(TAG, "token 已更新: ${token.take(8)}…")
    }

    /** 商户 ID，由 getOrRefresh 写入 */
    @Volatile
    var shopId: String = ""

    /**
     * 强制刷新 token，忽略当前缓存。
     */
    suspend fun forceRefresh(): String? {
        // With the cache cleared, getOrRefresh fetches anew unless another coroutine stores a
        // token before the lock is taken.
        synchronized(this) {
            _token = null
        }
        return getOrRefresh()
    }

    /** 从后台主动拉取 token，拿到后写入 [_token].
     *  拉取前重新读取 [DeviceInfo.getMac]，防止初始化时序问题导致 deviceMac 为空。 */
    suspend fun getOrRefresh(): String? {
        // 双重检查：加锁前如果 _token 已被其他协程写入，直接返回，避免重复网络请求
        _token?.let { return it }
        return fetchMutex.withLock {
            // 再次检查：可能在等待锁期间 _token 已被另一个协程写入
            _token?.let { return@withLock it }

            // 每次拉取前重新读取 MAC，防止初始化时序问题导致 deviceMac 为空
            if (deviceMac.isBlank()) {
                // The MAC lookup is retried only while deviceMac is blank; once set, it is reused
                // for every later fetch.
                deviceMac = DeviceInfo.getMac()
                Log.d(TAG, "重新读取 MAC: $deviceMac")
            }
            if (deviceMac.isBlank()) {
                Log.w(TAG, "deviceMac 仍为空，无法刷新 token")
                return@withLock null
            }
            Log.d(TAG, "token 为空，正在刷新… mac=$deviceMac")

            // If the region changes during the request, the result is dropped and neither token
            // nor shopId changes.
            val regionBeforeRequest = ApiConfig.region.value
            val result = ApiService.getPinballMachineByMac(deviceMac)

            // 请求期间区服切换，丢弃结果
            if (regionBeforeRequest != ApiConfig.region.value) {
                return@withLock null
            }

            when (result) {
                is ApiResult.Success -> {
                    val machineInfo = result.data
                    // 同步 shopId
                    if (machineInfo.shopId.isNotBlank()) {
                        shopId = machineInfo.shopId
                        Log.d(TAG, "shopId 已更新: $shopId")
                    }
                    val tk = machineInfo.token
                    // A blank token is not cached, so the next call fetches again.
                    if (tk.isNotBlank()) {
                        store(tk)
                        tk
                    } else {
                        null
                    }
                }
                is ApiResult.Failure,
                is ApiResult.NetworkError -> null
            }
        }
    }
}
