/*
 * Renders the theme-style choices as two rows, each marked selected when the store's theme style
 * equals its value and setting that style in the store on click. It follows the same pattern as
 * the appearance-mode rows but reads and writes themeStyle instead.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composable

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskThemeStyle
import com.lorranex.android.ui.AppearanceRow

internal class VaskSettingsScreensAppearanceScreenClosure1x2(
    private val store: VaskLocalDataStore,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        ThemeSection: ColumnScope,
    ) {
        // The order of these calls fixes the order on screen: the blue accent comes first, then
        // the black-and-white classic style.
        AppearanceRow(
            Icons.Filled.Palette,
            R.string.vask_blue,
            R.string.current_vask_blue_accent,
            store.themeStyle.value == VaskThemeStyle.VaskBlue,
            { store.setThemeStyle(VaskThemeStyle.VaskBlue) },
        )
        AppearanceRow(
            Icons.Filled.Check,
            R.string.classic,
            R.string.black_and_white_vask_interface,
            store.themeStyle.value == VaskThemeStyle.Classic,
            { store.setThemeStyle(VaskThemeStyle.Classic) },
        )
    }
}
