/*
 * Carries loaded banner items together with a flag saying whether a retry is needed.
 */
package com.teltania.pachinko.data

data class BannerLoadResult(
    val items: List<BannerItem>,
    val needsRetry: Boolean
)
