/*
 * Holds three boolean flags, one per platform, each true by default.
 */
package com.teltania.pachinko.data

data class VerificationPlatformConfig(
    val showMeituan: Boolean = true,
    val showDianping: Boolean = true,
    val showDouyin: Boolean = true
)
