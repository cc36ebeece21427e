/*
 * Chooses a Material 3 colour scheme and wraps composable content in MaterialTheme with that
 * scheme and the shared Typography. A wallpaper-based dynamic scheme is used only when the caller
 * asks for it and the device runs Android 12 (API 31) or later. Otherwise darkTheme, which
 * defaults to the system setting, picks one of the two fixed schemes.
 */
package com.teltania.pachinko.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark palette; any role not passed here keeps darkColorScheme's default.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Orange80,
    onPrimary = AppOnPrimary,
    primaryContainer = Color(0xFF8C4F0E),
    onPrimaryContainer = Color(0xFFFFE5C1),
    secondary = Sand80,
    tertiary = Apricot80,
    background = Color(0xFF1A1A1A),
    onBackground = Color(0xFFF2F2F2),
    surface = Color(0xFF242424),
    onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Color(0xFF3A3328),
    onSurfaceVariant = Color(0xFFE8DCC7),
    outline = Color(0xFF9A8A70),
    outlineVariant = Color(0xFF625642)
)

/**
 * Fixed light palette built mostly from Color.kt constants; unlisted roles keep lightColorScheme's
 * defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = Orange40,
    onPrimary = AppOnPrimary,
    primaryContainer = AppPrimaryContainer,
    onPrimaryContainer = AppOnSurface,
    secondary = Sand40,
    tertiary = Apricot40,
    background = AppBackground,
    onBackground = AppOnSurface,
    surface = AppSurface,
    onSurface = AppOnSurface,
    surfaceVariant = AppSurfaceVariant,
    onSurfaceVariant = Color(0xFF4A4031),
    outline = AppOutline,
    outlineVariant = Color(0xFFE5D4B3)
)

@Composable
fun PachinkoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Both checks are needed because the dynamic scheme functions exist only from API 31, so
        // older devices fall through to the fixed schemes even when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        // Since dynamicColor defaults to false, a caller passing nothing always ends here or in
        // else; for example, a system dark setting yields DarkColorScheme.
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only colours and typography are supplied, so shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
