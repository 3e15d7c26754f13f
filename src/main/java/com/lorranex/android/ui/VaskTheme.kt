/*
 * Resolves dark or light from the appearance mode, writes it and the style into the shared
 * VaskColors object, then builds the material color scheme from that palette.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Sets the global [VaskColors] palette from the chosen appearance and theme style (System follows
 * the device's dark setting) and gives the material components a matching color scheme.
 */
@Composable
fun VaskTheme(
    appearanceMode: VaskAppearanceMode,
    themeStyle: VaskThemeStyle,
    content: @Composable () -> Unit,
) {
    val dark = when (appearanceMode) {
        VaskAppearanceMode.System -> isSystemInDarkTheme()
        VaskAppearanceMode.Light -> false
        VaskAppearanceMode.Dark -> true
    }
    // These writes come before any VaskColors read below, so the scheme is built from the palette
    // just chosen; they run on every composition of VaskTheme.
    VaskColors.dark = dark
    VaskColors.themeStyle = themeStyle
    // Only primary, background, surface, the on-colors and error are mapped; other slots keep
    // material's defaults for dark or light.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = VaskColors.accentBlue,
            background = VaskColors.background,
            surface = VaskColors.cardBackground,
            onBackground = VaskColors.primaryText,
            onSurface = VaskColors.primaryText,
            error = VaskColors.destructiveRed,
        )
    } else {
        lightColorScheme(
            primary = VaskColors.accentBlue,
            background = VaskColors.background,
            surface = VaskColors.cardBackground,
            onBackground = VaskColors.primaryText,
            onSurface = VaskColors.primaryText,
            error = VaskColors.destructiveRed,
        )
    }
    // Components inside content read these colors through MaterialTheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
