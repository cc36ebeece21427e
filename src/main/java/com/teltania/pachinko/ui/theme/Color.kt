/*
 * Holds the fixed colour constants that Theme.kt assigns to Material roles, with the 80 set going
 * to the dark scheme and the 40 set to the light scheme.
 */
package com.teltania.pachinko.ui.theme

import androidx.compose.ui.graphics.Color

val Orange80 = Color(0xFFFFD5A8)
val Sand80 = Color(0xFFF4E6C9)
val Apricot80 = Color(0xFFFFE6C7)

val Orange40 = Color(0xFFFFA726)
val Sand40 = Color(0xFFE8D7B5)
val Apricot40 = Color(0xFFE88B2A)

// App-specific custom colors
val AppBackground = Color(0xFFF3F1EC)
/**
 * Only the light scheme reads these App values, except AppOnPrimary, which both schemes use for
 * onPrimary.
 */
val AppSurface = Color(0xFFF5E7C7)
val AppSurfaceVariant = Color(0xFFF0DFBC)
val AppOutline = Color(0xFFD9C39A)
val AppOnSurface = Color(0xFF1F1F1F)
val AppOnPrimary = Color(0xFF111111)
val AppPrimaryContainer = Color(0xFFFFD8A0)
