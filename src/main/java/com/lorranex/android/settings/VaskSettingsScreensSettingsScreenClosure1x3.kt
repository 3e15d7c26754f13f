/*
 * Draws the Support section of settings: rows for help, about and the diagnostic screens, each
 * calling navigate with its Screen on tap, with dividers between them.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.lorranex.android.R
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

/** The Support section of the settings menu: help, about and the diagnostic screens. */
internal class VaskSettingsScreensSettingsScreenClosure1x3(
    private val navigate: (Screen) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsSection: ColumnScope) {
        val rows = listOf(
            Triple(Icons.AutoMirrored.Filled.Help, R.string.help, Screen.Help),
            Triple(Icons.Filled.Info, R.string.about, Screen.About),
            Triple(Icons.Filled.BugReport, R.string.diagnostics, Screen.Diagnostics),
            Triple(Icons.Filled.Terminal, R.string.live_logs, Screen.LiveLogs),
            Triple(Icons.Filled.Route, R.string.routing, Screen.Routing),
            Triple(Icons.Filled.Dns, R.string.backend_environment, Screen.BackendEnvironment),
        )
        // Same layout as the main menu: six rows, so five dividers and none below the last row.
        rows.forEachIndexed { index, (icon, title, screen) ->
            SettingsRow(icon, title) { navigate(screen) }
            if (index < rows.lastIndex) HorizontalDivider(color = VaskColors.separator)
        }
    }
}
