/*
 * Exchange reply with the order id and name, both empty when absent.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeResult(
    @SerializedName("order_id") val orderId: String = "",
    @SerializedName("name") val name: String = ""
)
