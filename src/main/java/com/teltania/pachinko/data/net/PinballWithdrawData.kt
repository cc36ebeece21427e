/*
 * Data payload placed in PinballWithdrawRequest, carrying order_id, member_id and pinball, all as
 * JSON strings.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballWithdrawData(
    @SerializedName("order_id")
    val orderId: String,
    @SerializedName("member_id")
    val memberId: String,
    @SerializedName("pinball")
    val pinball: String
)
