/*
 * Draws the main settings menu from a fixed list of icon, title and target-screen triples. A tap
 * on a row calls navigate with that row's screen. The list order is the on-screen order, and rows
 * are separated by dividers.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.lorranex.android.R
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

/** The main settings menu: one row per settings screen, each pushing its screen. */
internal class VaskSettingsScreensSettingsScreenClosure1x2(
    private val navigate: (Screen) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsSection: ColumnScope) {
        // Each entry is an icon, a title string resource and a destination. A new settings screen
        // needs one more Triple here, and it gets its divider automatically.
        val rows = listOf(
            Triple(Icons.Filled.Person, R.string.profile, Screen.Profile),
            Triple(Icons.Filled.PersonAdd, R.string.invite, Screen.Invite),
            Triple(Icons.Filled.VpnKey, R.string.vpn_keys, Screen.VpnKeys),
            Triple(Icons.Filled.Palette, R.string.appearance, Screen.Appearance),
            Triple(Icons.Filled.Language, R.string.app_language, Screen.AppLanguage),
            Triple(Icons.Filled.Notifications, R.string.notifications_and_sounds, Screen.Notifications),
            Triple(Icons.Filled.Lock, R.string.security, Screen.Security),
            Triple(Icons.Filled.PrivacyTip, R.string.privacy, Screen.Privacy),
            Triple(Icons.Filled.Devices, R.string.devices, Screen.Devices),
            Triple(Icons.AutoMirrored.Filled.Chat, R.string.messages, Screen.Messages),
            Triple(Icons.Filled.Power, R.string.power_and_data_saving, Screen.PowerData),
            Triple(Icons.Filled.Storage, R.string.storage, Screen.Storage),
            Triple(Icons.Filled.Translate, R.string.translator_settings, Screen.Translator),
        )
        // Dividers go only between rows: with these 13 entries the loop draws 12, none after the
        // last.
        rows.forEachIndexed { index, (icon, title, screen) ->
            SettingsRow(icon, title) { navigate(screen) }
            if (index < rows.lastIndex) HorizontalDivider(color = VaskColors.separator)
        }
    }
}
