package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * 弹珠购买订单查询结果.
 */
data class PinballOrderQueryResult(
    @SerializedName("is_guest") val isGuest: Int = 0,
    @SerializedName("order_id") val orderId: String = "",
    @SerializedName("order_no") val orderNo: String = "",
    @SerializedName("amount") val amount: String = "",
    @SerializedName("pay") val pay: String = "",
    @SerializedName("real_no") val realNo: String = "",
    @SerializedName("pinball") val pinball: String = "",
    @SerializedName("member_pinball") val memberPinball: String = ""
) {
    /** 弹珠数量（整数）。如果后端返回空字符串或非数字，默认为 0。 */
    val pinballInt: Int get() = pinball.toIntOrNull() ?: 0
}
