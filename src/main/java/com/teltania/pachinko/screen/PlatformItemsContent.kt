/*
 * Renders the grid cell for an index as a card for the platform at that position, reporting clicks
 * through onSelect.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Suppress("SpellCheckingInspection")
internal class PlatformItemsContent(
    private val items: List<Platform>,
    private val onSelect: (Platform) -> Unit
) {
    @Composable
    fun LazyGridItemScope.invoke(index: Int) {
        // Throws if index is outside items, so the grid's item count must equal items.size.
        val platform = items[index]
        VPlatformCard(
            platform = platform,
            onClick = { onSelect(platform) }
        )
    }
}
