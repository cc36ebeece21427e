/*
 * Shows one admin banner row picked from items by index, passing enabled=false to BannerCard while
 * bannerState is busy, with a delete call to BannerRepository.
 */
package com.teltania.pachinko.screen

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.teltania.pachinko.data.BannerItem
import com.teltania.pachinko.data.BannerRepository
import com.teltania.pachinko.data.BannerState

@Composable
internal fun LazyItemScope.AdminBannerItem(
    index: Int,
    items: List<BannerItem>,
    context: Context,
    bannerState: State<BannerState>,
) {
  // index must lie within items, or this throws.
  val item = items[index]
  // 処理中は操作を無効にする
  val enabled = !bannerState.value.isBusy

  BannerCard(item, enabled) { BannerRepository.delete(context, item) }
}
