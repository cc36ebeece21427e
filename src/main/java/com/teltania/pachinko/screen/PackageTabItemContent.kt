/*
 * Renders the package at the given index as a PackageCard, so the index must lie within items.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.teltania.pachinko.data.net.PinballBuyItem

@Composable
internal fun LazyItemScope.PackageTabItemContent(items: List<PinballBuyItem>, index: Int) {
    val pkg = items[index]
    PackageCard(pkg)
}
