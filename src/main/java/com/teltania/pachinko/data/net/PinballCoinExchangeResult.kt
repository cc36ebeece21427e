/*
 * Mirrors the exchange data fields for a response, with defaults of an empty string and zero for
 * each field.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballCoinExchangeResult(
    @SerializedName("order_id") val orderId: String = "",
    @SerializedName("coin") val coin: Int = 0,
    @SerializedName("pinball") val pinball: Int = 0,
)
