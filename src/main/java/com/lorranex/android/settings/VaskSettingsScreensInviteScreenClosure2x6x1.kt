/*
 * Renders one invitation as a row: a label and formatted expiry on the left, and a revoke button
 * on the right. A click calls the repository's revokeInvite only when a token is present. On
 * success it runs the caller's loadInvites callback so the list can be rebuilt. On failure it
 * writes the exception message into the caller-owned error state. With a null token the click does
 * nothing and reports nothing.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskInvitation
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskColors

/** Card content for one pending invitation: its expiry and a button that revokes it. */
internal class VaskSettingsScreensInviteScreenClosure2x6x1(
    private val token: String?,
    private val store: VaskLocalDataStore,
    private val invitation: VaskInvitation,
    private val loadInvites: () -> Unit,
    private val errorState: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1 makes this column take all the width the button leaves, which pushes
            // the button to the row's end.
            Column(modifier = Modifier.weight(1.0f)) {
                Text(
                    text = stringResource(R.string.invite),
                    color = VaskColors.primaryText,
                    fontWeight = FontWeight.SemiBold
                )
                // The invitation's expiresAt value is formatted first and then substituted into
                // the expires string resource.
                Text(
                    text = stringResource(R.string.expires, formatInviteExpiry(invitation.expiresAt)),
                    color = VaskColors.secondaryText,
                    fontSize = 12.sp
                )
            }
            TextButton(onClick = {
                if (token != null) {
                    // runCatching turns any throwable from revokeInvite into a failed Result, so
                    // the click handler does not throw.
                    val result = runCatching {
                        store.invitationRepository.revokeInvite(token, invitation.id)
                    }
                    if (result.isSuccess) {
                        // The list is reloaded only after a successful revoke.
                        loadInvites()
                    }
                    result.exceptionOrNull()?.let {
                        // A failure with a null message stores null, the same value as having no
                        // error.
                        errorState.value = it.message
                    }
                }
            }) {
                Text(stringResource(R.string.revoke))
            }
        }
    }
}
