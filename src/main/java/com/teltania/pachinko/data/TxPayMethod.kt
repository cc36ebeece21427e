/*
 * The payment methods and their labels. NONE shows an empty label.
 */
package com.teltania.pachinko.data

enum class TxPayMethod {
    NONE, CASH, WECHAT, ALIPAY, MEMBER_BALANCE;

    fun getDisplayName(): String = when (this) {
        NONE -> ""
        CASH -> "现金"
        WECHAT -> "微信"
        ALIPAY -> "支付宝"
        MEMBER_BALANCE -> "会员余额"
    }
}
