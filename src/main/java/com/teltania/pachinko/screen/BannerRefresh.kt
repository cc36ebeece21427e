/*
 * Suspending wrapper that asks BannerRepository to reload banners for a context.
 */
package com.teltania.pachinko.screen

import android.content.Context
import com.teltania.pachinko.data.BannerRepository

/** バナー一覧を再取得する。 */
internal suspend fun refreshBanners(context: Context) {
    BannerRepository.refresh(context)
}
