/*
 * Renders the string at a given index of the captured list as single-line, primary-colored 12sp
 * text. Long entries are cut off at the edge rather than wrapped or ellipsized.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

class ItemsTextContent(
    private val items: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Text(
            text = items[index],
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip,
        )
    }
}
