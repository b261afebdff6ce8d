/*
 * Picks the app's Material 3 colour scheme from two flags and wraps the given content in it.
 */
package com.ralmelin.anyreader.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fallback palettes for when dynamic colour is off or unavailable; roles not set here keep the
 * Material 3 defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1E3A8A),
    secondary = Color(0xFF475569),
    tertiary = Color(0xFF0F766E),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF93C5FD),
    secondary = Color(0xFFCBD5E1),
    tertiary = Color(0xFF5EEAD4),
)

/** Material 3 theme; dynamic colours are used where the platform has them (Android 12+). */
@Composable
fun AnyReaderTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    val colorScheme = when {
        // The SDK check sits in the first branch because the dynamic scheme functions need Android
        // 12 (S). On older devices the choice falls through to the fixed palettes, even when
        // dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
