package com.teltania.pachinko.data

// Result data class
data class DepositResult(
    val totalBalls: Int,
    val success: Boolean
)
