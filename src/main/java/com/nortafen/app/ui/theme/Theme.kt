/*
 * Builds the app's Material 3 theme. CyTheme picks the dark or light color scheme, following the
 * system setting unless the caller passes darkTheme. It applies one shared typography to the
 * content.
 */
package com.nortafen.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The light scheme draws mostly from Brand; any slot not named here keeps the default from
 * lightColorScheme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = Brand.blue,
    onPrimary = Color.White,
    primaryContainer = Brand.blueLight,
    onPrimaryContainer = Brand.blueDark,
    background = Brand.bg,
    onBackground = Brand.ink,
    surface = Brand.card,
    onSurface = Brand.ink,
    surfaceVariant = Color(0xFFEFF3FA),
    onSurfaceVariant = Brand.ink2,
    outline = Brand.line,
    secondary = Brand.cyan,
    onSecondary = Color.White,
    error = Brand.red,
    onError = Color.White,
)

/**
 * The dark scheme sets only six slots, with its own colors rather than Brand. Every other slot,
 * including primaryContainer and secondary, keeps the default from darkColorScheme.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FA8FF),
    onPrimary = Color(0xFF001A44),
    background = Color(0xFF10131C),
    surface = Color(0xFF171B26),
    onSurface = Color(0xFFE8ECF5),
    error = Color(0xFFFF8A8A),
)

/**
 * Text styles not set here keep the Material defaults from Typography.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    bodySmall = TextStyle(fontSize = 12.5.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
)

@Composable
fun CyTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Both schemes are top-level vals, so switching modes reuses the same objects.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
