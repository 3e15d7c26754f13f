/*
 * Fills the profile card from the store's current profile value: a centred avatar and bold name,
 * then info rows for the display name and, only if set, the handle.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors

/** The profile card: avatar and name, then the display name and the handle when there is one. */
internal class VaskSettingsScreensProfileScreenClosure2x1(
    private val store: VaskLocalDataStore,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        val profile = store.profile.value
        // with(cardScope) is needed because align is a ColumnScope modifier. The info rows below
        // need no alignment and sit outside it.
        with(cardScope) {
            VaskAvatar(profile.displayName, profile.avatarLocalUri, 96.dp, modifier = Modifier.align(Alignment.CenterHorizontally))
            Text(
                profile.displayName,
                color = VaskColors.primaryText,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
        }
        BackendInfoRow(R.string.display_name, profile.displayName)
        // With no handle, neither the divider nor the handle row is drawn. When present, the
        // handle is shown with an @ in front.
        profile.handle?.let { handle ->
            HorizontalDivider(color = VaskColors.separator)
            BackendInfoRow(R.string.handle, "@$handle")
        }
    }
}
