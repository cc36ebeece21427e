package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Item content for the hex line list: one unwrapped line of text.
internal class DepositTestItemContent(private val items: List<Any>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be Strings. Anything else throws ClassCastException.
        val text = items[index] as String
        // Kept to one unwrapped line. Text wider than the row is cut off, with no ellipsis.
        Text(
            text = text,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * One log line in the deposit test list, kept on a single clipped line.
 */
@Composable
internal fun LazyItemScope.DepositTestItemContent(items: List<String>, index: Int) {
    // The index must lie within items, or the lookup throws.
    val log = items[index]
    // With softWrap off and one line at most, a long log entry is cut at the edge, with no
    // ellipsis.
    Text(
        text = log,
        fontSize = 12.sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1
    )
}
