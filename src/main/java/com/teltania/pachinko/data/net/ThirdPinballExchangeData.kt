/*
 * Gson payload for a third-party pinball exchange, written with snake_case keys. memberId is empty
 * unless the caller sets it.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeData(
    @SerializedName("order_id") val orderId: String,
    @SerializedName("member_id") val memberId: String = "",
    @SerializedName("channel") val channel: String,
    @SerializedName("code") val code: String
)
