/*
 * Implements the Invite intro card as a composable function object, so the invite screen can hold
 * it as a ColumnScope content lambda. Its only outward action is the navigate callback it was
 * built with.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.ui.Screen
import com.lorranex.android.ui.SettingsRow
import com.lorranex.android.ui.VaskColors

/** The Invite intro card: access is by invitation; VPN access is shared through VPN keys. */
internal class VaskSettingsScreensInviteScreenClosure2x1(
    private val navigate: (Screen) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Both texts are string resources, so the card follows the app's language.
        Text(stringResource(R.string.invite), color = VaskColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.private_access), color = VaskColors.secondaryText, fontSize = 13.sp)
        // A tap hands Screen.VpnKeys to navigate; the card itself changes no screen state.
        SettingsRow(Icons.Filled.VpnKey, R.string.vpn_keys) { navigate(Screen.VpnKeys) }
    }
}
