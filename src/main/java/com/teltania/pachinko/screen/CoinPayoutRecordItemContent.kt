package com.teltania.pachinko.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.teltania.pachinko.data.CoinPayoutDailyRecord

// Item content for the coin payout record list: renders one daily record.
internal class CoinPayoutRecordItemContent(private val items: List<Any>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a CoinPayoutDailyRecord.
        val record = items[index] as CoinPayoutDailyRecord
        CoinPayoutDailyRecordItem(record)
    }
}
