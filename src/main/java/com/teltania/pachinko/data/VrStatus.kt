/*
 * Two verification outcomes, each mapped to a Chinese display label.
 */
package com.teltania.pachinko.data

enum class VrStatus {
    SUCCESS,
    FAILED;

    fun getDisplayName(): String = when (this) {
        SUCCESS -> "成功"
        FAILED -> "失败"
    }
}
