/*
 * Syncs packages from the repository and mirrors the result into Compose state owned by the
 * caller. On success the list is replaced as a whole, while on failure or network error the
 * existing list is kept and only the error flag and message change.
 */
package com.teltania.pachinko.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.teltania.pachinko.data.PackageRepository
import com.teltania.pachinko.data.net.ApiResult
import com.teltania.pachinko.data.net.PinballBuyItem

internal suspend fun packageTabSync(
    context: Context,
    packages: SnapshotStateList<PinballBuyItem>,
    isSyncing: MutableState<Boolean>,
    syncIsError: MutableState<Boolean>,
    syncMessage: MutableState<String>,
) {
    val result = PackageRepository.sync(context)
    // The flag is cleared before the result is inspected, so syncing ends for every ApiResult
    // outcome.
    isSyncing.value = false
    when (result) {
        is ApiResult.Success -> {
            packages.clear()
            packages.addAll(result.data)
            syncIsError.value = false
            syncMessage.value = "同步成功，共 ${result.data.size} 个套餐"
        }
        is ApiResult.Failure -> {
            syncIsError.value = true
            syncMessage.value = "同步失败：${result.message}"
        }
        is ApiResult.NetworkError -> {
            syncIsError.value = true
            syncMessage.value = "网络错误：${result.cause.message}"
        }
    }
}
