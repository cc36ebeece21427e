/*
 * Gson request body for the pinball_out method, wrapping a PinballWithdrawData payload with the
 * store id and busydate.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballWithdrawRequest(
    @SerializedName("method")
    val method: String = "pinball_out",
    @SerializedName("data")
    val data: PinballWithdrawData,
    @SerializedName("storeid")
    val storeid: String,
    @SerializedName("busydate")
    val busydate: String
)
