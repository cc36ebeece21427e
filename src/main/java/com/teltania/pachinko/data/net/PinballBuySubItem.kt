/*
 * Holds one entry of a buy item's list, with num kept as text and numInt parsing it to 0 when
 * invalid.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballBuySubItem(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("num") val num: String = "",
) {
    val numInt: Int get() = num.toIntOrNull() ?: 0
}
