/*
 * Supplies column content made of one settings row with a delete icon and the reset_local_setup
 * title.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorranex.android.R
import com.lorranex.android.ui.SettingsRow

internal class VaskSettingsDetailScreensAboutScreenClosure2x1(private val confirmReset: MutableState<Boolean>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Tapping only sets confirmReset to true, so any reset is left to code that observes that
        // shared state; this row never resets anything itself.
        SettingsRow(
            icon = Icons.Filled.Delete,
            title = R.string.reset_local_setup,
            onClick = { confirmReset.value = true },
        )
    }
}
