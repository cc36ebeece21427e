/*
 * Gson maps the JSON order_id and order_no fields into these two strings.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballPurchaseResult(
    @SerializedName("order_id")
    val orderId: String = "",
    @SerializedName("order_no")
    val orderNo: String = ""
)
