/*
 * Carries one payout outcome. equals and hashCode are overridden so that uniqueCode compares by
 * byte content rather than by array reference, which keeps both methods consistent for sets and
 * maps.
 */
package com.teltania.pachinko.data

data class PayoutResult(
    val uniqueCode: ByteArray,
    val payAmountFen: Int,
    val success: Boolean,
    val coins: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PayoutResult) return false
        return uniqueCode.contentEquals(other.uniqueCode) &&
            payAmountFen == other.payAmountFen &&
            success == other.success &&
            coins == other.coins
    }

    override fun hashCode(): Int {
        var result = uniqueCode.contentHashCode()
        result = 31 * result + payAmountFen
        result = 31 * result + success.hashCode()
        result = 31 * result + coins
        return result
    }
}
