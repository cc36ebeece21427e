/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.net.PinballBuyItem

internal fun PackageTabItemKey(
    key: (PinballBuyItem) -> Any,
    items: List<PinballBuyItem>,
) = { index: Int -> key(items[index]) }
