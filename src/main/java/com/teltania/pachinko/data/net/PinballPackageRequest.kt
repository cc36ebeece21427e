package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

// ==================== Pinball Package ====================

/** Request body for the pinball package query */
data class PinballPackageRequest(
    @SerializedName("method") val method: String = "pinball",
    @SerializedName("data") val data: PinballPackageData,
    @SerializedName("storeid") val storeid: String
)
