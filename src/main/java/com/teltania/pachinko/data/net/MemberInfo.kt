/*
 * Member record read from the API response, with two display helpers derived from gender and
 * phone.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/** API 响应中的会员信息 */
data class MemberInfo(
    @SerializedName("id")                val id: String = "",
    @SerializedName("name")              val name: String = "",
    @SerializedName("gender")            val gender: String = "",
    @SerializedName("phone")             val phone: String = "",
    @SerializedName("pinball")           val pinball: Int = 0,
    @SerializedName("this_shop_pinball") val thisShopPinball: Int = 0
) {
    /**
     * Only "F" gives 女; any other value, including empty, gives 男.
     */
    val genderLabel: String get() = if (gender == "F") "女" else "男"
    /**
     * 13812345678 becomes 138****5678; phones under seven characters are returned unchanged.
     */
    val maskedPhone: String
        get() = if (phone.length >= 7) "${phone.take(3)}****${phone.takeLast(4)}" else phone
}
