/*
 * Supplies theme colors that are recomputed on every read from two mutable flags, dark and
 * themeStyle, so changing a flag changes what later reads return.
 */
package com.lorranex.android.ui

import androidx.compose.ui.graphics.Color

object VaskColors {
    var dark: Boolean = false
    var themeStyle: VaskThemeStyle = VaskThemeStyle.VaskBlue

    val background: Color
        get() = if (dark) Color(0xFF05070A) else Color(0xFFEAEDF0)

    val cardBackground: Color
        get() = if (dark) Color(0xFF11151B) else Color.White

    val elevatedBackground: Color
        get() = when {
            dark -> Color(0xFF1A2029)
            // Dark is checked first, so the Classic style only changes the light-mode elevated
            // color.
            themeStyle == VaskThemeStyle.Classic -> Color(0xFFE9ECF2)
            else -> Color(0xFFEAF2FF)
        }

    val primaryText: Color
        get() = if (dark) Color.White else Color(0xFF101318)

    val secondaryText: Color
        get() = if (dark) Color(0xFF9AA4B2) else Color(0xFF667085)

    val accentBlue: Color
        get() = if (themeStyle == VaskThemeStyle.Classic) {
            if (dark) Color.White else Color(0xFF111318)
        } else {
            Color(0xFF0A84FF)
        }

    val separator: Color
        get() = if (dark) Color(0xFF252B35) else Color(0xFFE5E8EF)

    /**
     * Fixed value that ignores both flags.
     */
    val destructiveRed: Color = Color(0xFFFF453A)
}
