package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * 弹珠购买请求 data 字段.
 */
data class PinballPurchaseData(
    /** 会员编号 */
    @SerializedName("member_id") val memberId: String = "",
    /** 订单号 */
    @SerializedName("order_id") val orderId: String,
    /** 套餐 id，作为 buy_id */
    @SerializedName("buy_id") val buyId: String,
    /** 支付码 */
    @SerializedName("pay_code") val payCode: String,
    /** 优惠券 */
    @SerializedName("voucher") val voucher: List<String> = emptyList()
)
