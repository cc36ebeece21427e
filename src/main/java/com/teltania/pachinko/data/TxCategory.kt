/*
 * The kinds of ball transaction, each with a short Chinese label.
 */
package com.teltania.pachinko.data

enum class TxCategory {
    GUEST_BUY,      // 散客购珠
    MEMBER_SAVE,    // 会员存珠
    MEMBER_TAKE,    // 会员取珠
    MANUAL_OUT,     // 人工出珠
    VERIFICATION;   // 平台核销

    /**
     * The when has no else branch, so a new constant will not compile until it has a label.
     */
    fun getDisplayName(): String = when (this) {
        GUEST_BUY -> "购珠"
        MEMBER_SAVE -> "存珠"
        MEMBER_TAKE -> "取珠"
        MANUAL_OUT -> "人工"
        VERIFICATION -> "核销"
    }
}
