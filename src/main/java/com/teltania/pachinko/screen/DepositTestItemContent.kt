package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// Item content for the hex line list: one unwrapped line of text.
private class DepositTestItemContent(private val items: List<Any>) {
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
