/*
 * Inner data of a member login request; type defaults to "0".
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

data class MemberLoginData(
    @SerializedName("type") val type: String = "0",
    @SerializedName("code") val code: String
)
