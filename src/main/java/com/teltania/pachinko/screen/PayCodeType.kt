package com.teltania.pachinko.screen

/** 付款码类型：微信 / 支付宝 / 未知 */
internal enum class PayCodeType { WECHAT, ALIPAY, UNKNOWN }
