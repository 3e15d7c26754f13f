package com.lorranex.android.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorranex.android.R
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.isNewsBotContact
import com.lorranex.android.data.localizedNewsBotName
import com.lorranex.android.ui.VaskAvatar
import com.lorranex.android.ui.VaskColors

// Card content of the chat thread header: back button, contact/group title block and call controls.
internal class VaskChatThreadScreenChatThreadHeaderClosure(
    private val onBack: () -> Unit,
    private val contact: VaskContact?,
    private val group: VaskGroupChat?,
    private val canCall: Boolean,
    private val isMuted: Boolean,
    private val onProfile: () -> Unit,
    private val showCallMenu: MutableState<Boolean>,
    private val onCall: () -> Unit,
    private val onVideo: () -> Unit,
) : @Composable (ColumnScope) -> Unit {

    /**
     * The class is itself a composable function over ColumnScope, so it can be passed wherever
     * column content is expected. Every input comes from the constructor, and the only state it
     * writes is showCallMenu, which the caller owns and which persists across recompositions.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChatHeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, R.string.back, onClick = onBack)
            // This spacer and the one after the title block both have weight 1, so they split the
            // leftover width equally and the title block sits midway between the back button and
            // the trailing controls.
            Spacer(Modifier.weight(1f))
            // Contact wins over group: if both are set, only the contact is shown. If neither is
            // set, the generic chats title is shown and nothing opens a profile.
            if (contact != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The avatar and the label use the same name expression, so a news-bot contact
                    // shows its localized name in both places instead of its stored display name.
                    VaskAvatar(
                        if (contact.isNewsBotContact) contact.localizedNewsBotName() else contact.displayName,
                        contact.avatarLocalUri, 64.dp,
                        modifier = Modifier.clickable { onProfile() }
                    )
                    // The pill colours flip with the theme. In dark mode the label is black text
                    // on 40% white, and in light mode it is white text on 40% black. Like the
                    // avatar, tapping it calls onProfile.
                    Text(
                        if (contact.isNewsBotContact) contact.localizedNewsBotName() else contact.displayName,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(color = if (VaskColors.dark) Color.White.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.4f)).clickable { onProfile() }.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (VaskColors.dark) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            } else if (group != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Group avatars pass a Group icon, unlike contact avatars, alongside the title
                    // and local URI.
                    VaskAvatar(
                        group.title, group.avatarLocalUri, 64.dp, Icons.Default.Group,
                        Modifier.clickable { onProfile() }
                    )
                    Text(
                        group.title,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(color = if (VaskColors.dark) Color.White.copy(alpha = 0.4f) else Color.Black.copy(alpha = 0.4f)).clickable { onProfile() }.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (VaskColors.dark) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                    // The count is the size of activeMembers, and the word "members" is a fixed
                    // English literal rather than a string resource. For example, three active
                    // members shows "3 members".
                    Text(
                        "${group.activeMembers.size} members",
                        color = (if (VaskColors.dark) Color.Black else Color.White).copy(alpha = if (VaskColors.dark) 0.7f else 0.85f),
                        fontSize = 11.sp
                    )
                }
            } else {
                Text(
                    stringResource(R.string.chats),
                    color = VaskColors.primaryText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.weight(1f))
            if (canCall) {
                // The mute indicator sits inside the canCall branch, so a muted chat that cannot
                // call shows no indicator at all.
                if (isMuted) {
                    Icon(
                        Icons.Default.NotificationsOff, stringResource(R.string.mute), modifier = Modifier.size(18.dp),
                        tint = Color.White.copy(alpha = 0.7f)
                    )
                    Spacer(Modifier.size(4.dp))
                }
                // TopEnd alignment stacks the popover at the top-end corner of the call button,
                // inside the same box.
                Box(contentAlignment = Alignment.TopEnd) {
                    // Tapping only raises the shared flag. The popover below appears on the next
                    // recomposition for as long as the flag stays true.
                    ChatHeaderIconButton(
                        Icons.Default.Videocam, R.string.call, onClick = { showCallMenu.value = true }
                    )
                    if (showCallMenu.value) {
                        // Each choice clears the flag before running its action, so the popover
                        // closes whichever call type is picked. Dismissing it only clears the flag
                        // and starts no call.
                        VaskCallChoicePopover(
                            onDismiss = { showCallMenu.value = false },
                            onAudio = { showCallMenu.value = false; onCall() },
                            onVideo = { showCallMenu.value = false; onVideo() }
                        )
                    }
                }
            } else {
                // When calls are unavailable, a fixed 44dp slot replaces the call controls, so the
                // right side of the row never shrinks to zero width.
                Spacer(Modifier.size(44.dp))
            }
        }
    }
}
