/*
 * Holds one entry of a query result's list. numInt parses num, giving 0 when it is not an integer.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeQuerySubItem(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("type") val type: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("num") val num: String = ""
) {
    val numInt: Int get() = num.toIntOrNull() ?: 0
}
