/*
 * Gson payload that names the exchange order to query, under order_id.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeQueryData(
    @SerializedName("order_id") val orderId: String
)
