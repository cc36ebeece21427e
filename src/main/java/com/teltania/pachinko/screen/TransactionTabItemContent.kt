/*
 * Renders the lazy-list row at an index by passing the stored item and the resume callback to
 * TransactionRecordItem.
 */
package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.teltania.pachinko.data.TransactionRecord

class TransactionTabItemContent(
    private val items: List<*>,
    private val onResumeMakeup: (TransactionRecord) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item isn't a TransactionRecord.
        val record = items[index] as TransactionRecord
        TransactionRecordItem(record, onResumeMakeup)
    }
}
