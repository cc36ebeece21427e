/*
 * Request envelope for an exchange query: method defaults to query_third_exchange and wraps the
 * order payload with storeid and busydate.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeQueryRequest(
    @SerializedName("method") val method: String = "query_third_exchange",
    @SerializedName("data") val data: ThirdPinballExchangeQueryData,
    @SerializedName("storeid") val storeid: String,
    @SerializedName("busydate") val busydate: String
)
