/*
 * Carries an order id with coin and pinball counts as the data of an exchange request.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballCoinExchangeData(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("coin") val coin: Int,
    @SerializedName("pinball") val pinball: Int,
)
