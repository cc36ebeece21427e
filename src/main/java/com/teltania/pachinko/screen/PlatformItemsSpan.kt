/*
 * Adapts a per-platform span lambda into the index-based form the lazy grid calls.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("SpellCheckingInspection")
internal class PlatformItemsSpan(
    private val span: LazyGridItemSpanScope.(Platform) -> GridItemSpan,
    private val items: List<Platform>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's span scope becomes the lambda's receiver, and the index is resolved against
     * items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        scope.span(items[index])
}
