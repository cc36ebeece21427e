package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * 会员登录API请求体: {"method":"member", "data":{"type":"0","code":...}}
 */
data class MemberLoginRequest(
    @SerializedName("method") val method: String = "member",
    @SerializedName("data")   val data: MemberLoginData
)
