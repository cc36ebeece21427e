/*
 * Describes one purchasable pinball offer read from JSON. Every scalar is kept as a string, the
 * nested list holds its sub-items, and computed properties parse the numeric fields on each
 * access.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballBuyItem(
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
    @SerializedName("list") val list: List<PinballBuySubItem> = emptyList(),
) {
    /**
     * Unparseable text falls back to 0.0 instead of throwing: "" or "abc" give 0.0, while "12.5"
     * gives 12.5.
     */
    val priceDouble: Double get() = price.toDoubleOrNull() ?: 0.0

    /**
     * Only whole numbers parse here, so "1.5" falls back to 0, like "" does.
     */
    val pinballInt: Int get() = pinball.toIntOrNull() ?: 0

    val voucherAmountDouble: Double get() = voucherAmount.toDoubleOrNull() ?: 0.0
}
