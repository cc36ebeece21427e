/*
 * Carries a pinball withdrawal response whose counts arrive as strings; the Int accessors parse
 * them on each read.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballWithdrawResult(
    @SerializedName("order_id") val orderId: String = "",
    @SerializedName("pinball") val pinball: String = "",
    @SerializedName("member_pinball") val memberPinball: String = ""
) {
    /**
     * Empty or non-numeric text, such as "12a", yields 0 instead of throwing.
     */
    val pinballInt get() = pinball.toIntOrNull() ?: 0
    val memberPinballInt get() = memberPinball.toIntOrNull() ?: 0
}
