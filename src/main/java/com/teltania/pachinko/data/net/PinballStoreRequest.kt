/*
 * Gson request body for the pinball_store method, wrapping a PinballStoreData payload with the
 * store id and busydate.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballStoreRequest(
    @SerializedName("method")
    val method: String = "pinball_store",
    @SerializedName("data")
    val data: PinballStoreData,
    @SerializedName("storeid")
    val storeid: String,
    @SerializedName("busydate")
    val busydate: String
)
