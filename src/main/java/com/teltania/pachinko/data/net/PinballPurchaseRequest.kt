/*
 * Gson request body for the pinball_in method, wrapping its data payload with the store id and
 * busydate.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballPurchaseRequest(
    @SerializedName("method")
    val method: String = "pinball_in",
    @SerializedName("data")
    val data: PinballPurchaseData,
    @SerializedName("storeid")
    val storeid: String,
    @SerializedName("busydate")
    val busydate: String
)
