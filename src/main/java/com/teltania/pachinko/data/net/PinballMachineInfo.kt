/*
 * Holds a token, shop id and shop code read from JSON, each defaulting to an empty string.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballMachineInfo(
    @SerializedName("token") val token: String = "",
    @SerializedName("shop_id") val shopId: String = "",
    @SerializedName("shop_code") val shopCode: String = "",
)
