/*
 * Generic response wrapper holding a status, a message and an optional typed payload.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/** 带 method 字段的请求体通用响应 */
data class MethodResponse<T>(
    @SerializedName("exstatus") val exstatus: Int = -1,
    @SerializedName("exmsg")    val exmsg: String = "",
    @SerializedName("data")     val data: T? = null
) {
    /**
     * Only exstatus 0 counts; the default -1 does not.
     */
    val isSuccess get() = exstatus == 0
}
