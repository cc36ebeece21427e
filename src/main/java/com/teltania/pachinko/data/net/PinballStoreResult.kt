/*
 * Gson fills the string fields; the getters below parse pinball and member_pinball as Ints.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballStoreResult(
    @SerializedName("order_id")
    val orderId: String = "",
    @SerializedName("pinball")
    val pinball: String = "",
    @SerializedName("member_pinball")
    val memberPinball: String = ""
) {
    /**
     * Reparsed on every read; text such as "12a" or a number outside Int range gives 0.
     */
    val pinballInt: Int get() = pinball.toIntOrNull() ?: 0
    val memberPinballInt: Int get() = memberPinball.toIntOrNull() ?: 0
}
