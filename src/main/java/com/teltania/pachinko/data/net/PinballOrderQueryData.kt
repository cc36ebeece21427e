package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * 弹珠购买订单查询 data 字段.
 */
data class PinballOrderQueryData(
    @SerializedName("order_id") val orderId: String,
    /** 订单号 */
    @SerializedName("order_no") val orderNo: String
)
