/*
 * Groups banner items with loading, busy and error flags and optional message texts; by default it
 * is loading with no items.
 */
package com.teltania.pachinko.data

data class BannerState(
    val items: List<BannerItem> = emptyList(),
    val isLoading: Boolean = true,
    val isBusy: Boolean = false,
    val message: String? = null,
    val isError: Boolean = false,
    val loadError: String? = null
)
