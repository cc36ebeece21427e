/*
 * Wraps exchange data in a request envelope whose method defaults to "pinball_exchange", while
 * storeid and busydate must be supplied.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballCoinExchangeRequest(
    @SerializedName("method") val method: String = "pinball_exchange",
    @SerializedName("data") val data: PinballCoinExchangeData,
    @SerializedName("storeid") val storeid: String,
    @SerializedName("busydate") val busydate: String,
)
