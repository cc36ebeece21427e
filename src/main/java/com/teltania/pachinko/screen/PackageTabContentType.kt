/*
 * Adapts a per-item content-type function into a lookup by index over items.
 */
package com.teltania.pachinko.screen

import com.teltania.pachinko.data.net.PinballBuyItem

internal fun PackageTabContentType(
    contentType: (PinballBuyItem) -> Any?,
    items: List<PinballBuyItem>,
) = { index: Int -> contentType(items[index]) }
