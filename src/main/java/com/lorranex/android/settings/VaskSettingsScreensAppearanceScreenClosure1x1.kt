/*
 * Renders three appearance choices (system, light, dark) as rows in a column. Each row is marked
 * selected when the store's current appearance mode equals its value, and clicking it writes that
 * mode back to the store. The class implements a composable function type taking a ColumnScope, so
 * an instance can be passed wherever such column content is expected, with the store supplied when
 * it is built.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskAppearanceMode
import com.lorranex.android.ui.AppearanceRow

internal class VaskSettingsScreensAppearanceScreenClosure1x1(
    private val store: VaskLocalDataStore,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        AppearanceSection: ColumnScope,
    ) {
        // Each row compares the stored mode against a different value, so at most one of the three
        // rows is marked selected at a time.
        AppearanceRow(
            Icons.Filled.SystemUpdate,
            R.string.system,
            R.string.follow_android_appearance,
            store.appearanceMode.value == VaskAppearanceMode.System,
            { store.setAppearanceMode(VaskAppearanceMode.System) },
        )
        AppearanceRow(
            Icons.Filled.LightMode,
            R.string.light,
            R.string.use_light_vask_interface,
            store.appearanceMode.value == VaskAppearanceMode.Light,
            { store.setAppearanceMode(VaskAppearanceMode.Light) },
        )
        AppearanceRow(
            Icons.Filled.DarkMode,
            R.string.dark,
            R.string.use_dark_vask_interface,
            store.appearanceMode.value == VaskAppearanceMode.Dark,
            { store.setAppearanceMode(VaskAppearanceMode.Dark) },
        )
    }
}
