/*
 * Draws the sign-out settings row, whose tap only sets the caller's confirmSignOut flag to true.
 * Showing the confirmation and signing out are left to whoever owns that flag.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorranex.android.R
import com.lorranex.android.ui.SettingsRow

/** The sign-out row; it only opens the confirmation, which signs out. */
internal class VaskSettingsScreensProfileScreenClosure2x2(
    private val confirmSignOut: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(sectionScope: ColumnScope) {
        SettingsRow(Icons.AutoMirrored.Filled.Logout, R.string.sign_out_action) { confirmSignOut.value = true }
    }
}
