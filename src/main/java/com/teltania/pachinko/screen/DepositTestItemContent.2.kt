package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

// -----------------------------------------------------------------------------
// DepositTestDialog
// -----------------------------------------------------------------------------

/**
 * One log line in the deposit test list, kept on a single clipped line.
 */
@Composable
private fun LazyItemScope.DepositTestItemContent(items: List<String>, index: Int) {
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
