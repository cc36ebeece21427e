/*
 * Data payload of the pinball package query, carrying only the member id.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class PinballPackageData(
    @SerializedName("member_id") val memberId: String = ""
)
