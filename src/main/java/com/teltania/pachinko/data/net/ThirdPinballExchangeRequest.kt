/*
 * Request body for a pinball exchange. method has a fixed default, while data, storeid and
 * busydate must be supplied.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeRequest(
    @SerializedName("method") val method: String = "third_pinball_exchange",
    @SerializedName("data") val data: ThirdPinballExchangeData,
    @SerializedName("storeid") val storeid: String,
    @SerializedName("busydate") val busydate: String
)
