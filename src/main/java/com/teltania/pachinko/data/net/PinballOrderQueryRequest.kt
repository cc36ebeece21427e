package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * 弹珠购买订单查询请求体.
 */
data class PinballOrderQueryRequest(
    @SerializedName("method") val method: String = "pinball_order",
    @SerializedName("data") val data: PinballOrderQueryData,
    @SerializedName("storeid") val storeid: String,
    /** 营业日期 */
    @SerializedName("busydate") val busydate: String
)
