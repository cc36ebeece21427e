/*
 * Holds one exchange option from a query reply, which Gson fills through the serialized names.
 * Numeric fields arrive as strings, and computed getters convert them, falling back to zero when
 * parsing fails.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class ThirdPinballExchangeQueryResult(
    @SerializedName("is_guest") val isGuest: Int = 0,
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("limitation_type") val limitationType: String = "0",
    @SerializedName("limitation_num") val limitationNum: String = "",
    @SerializedName("price") val price: String = "",
    @SerializedName("pinball") val pinball: String = "",
    @SerializedName("package_id") val packageId: String = "",
    @SerializedName("show_seq") val showSeq: String = "",
    @SerializedName("voucher_amount") val voucherAmount: String = "",
    @SerializedName("discount") val discount: String = "",
    @SerializedName("list") val list: List<ThirdPinballExchangeQuerySubItem> = emptyList()
) {
    /**
     * An empty or non-numeric price, such as "" or "abc", gives 0.0 instead of throwing; "12.5"
     * gives 12.5.
     */
    val priceDouble: Double get() = price.toDoubleOrNull() ?: 0.0
    val pinballInt: Int get() = pinball.toIntOrNull() ?: 0
    /**
     * Only the value 1 means guest; 0 and any other number read as false.
     */
    val isGuestExchange: Boolean get() = isGuest == 1
}
