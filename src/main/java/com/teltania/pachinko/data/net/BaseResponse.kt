/*
 * Response envelope mapped from the JSON fields code, message and data.
 */
package com.teltania.pachinko.data.net

import com.google.gson.annotations.SerializedName

/**
 * Generic response wrapper.
 *
 * code = 0 (or 200) → success
 */
data class BaseResponse<T>(
    @SerializedName("code") val code: Int = -1,
    @SerializedName("message") val message: String = "",
    @SerializedName("data") val data: T? = null
) {
    /**
     * Any other code, including the default -1, counts as failure.
     */
    val isSuccess: Boolean get() = code == 0 || code == 200
}
