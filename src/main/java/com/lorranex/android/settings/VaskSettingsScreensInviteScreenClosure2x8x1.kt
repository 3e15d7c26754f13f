/*
 * Draws the row inside a used invitation's card: an avatar, the best available name of the person
 * who joined, their handle beneath when known, and the join date at the far end.
 */
package com.lorranex.android.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskInvitation
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors

/** Card content for a used invitation: who joined with it, and when. */
internal class VaskSettingsScreensInviteScreenClosure2x8x1(
    private val invitation: VaskInvitation,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        // Falls back from display name to handle to Vask id, and to a dash when all three are
        // null, so the avatar and the text always get a string.
        val name = invitation.invitedDisplayName ?: invitation.invitedHandle ?: invitation.invitedVaskId ?: "—"
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            VaskAvatar(name, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the name column the spare width and pushes the date to the row's end.
            Column(Modifier.weight(1f)) {
                Text(name, color = VaskColors.primaryText, fontWeight = FontWeight.SemiBold)
                invitation.invitedHandle?.let { Text("@$it", color = VaskColors.secondaryText, fontSize = 12.sp) }
            }
            // Shows usedAt, or createdAt when the invitation has no usedAt.
            Text(formatInviteJoinDate(invitation.usedAt ?: invitation.createdAt), color = VaskColors.secondaryText, fontSize = 12.sp)
        }
    }
}
