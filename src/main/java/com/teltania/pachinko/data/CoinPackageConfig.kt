/*
 * Holds one coin count for each of six yuan price tiers.
 */
package com.teltania.pachinko.data

data class CoinPackageConfig(
    val coins1Yuan: Int,
    val coins5Yuan: Int,
    val coins10Yuan: Int,
    val coins20Yuan: Int,
    val coins50Yuan: Int,
    val coins100Yuan: Int
)
