/*
 * Renders chat list rows for direct chats, groups and vaults by mapping each data type onto one
 * private layout; only direct chats pass an unread count and a contact picture, groups fall back
 * to a group icon and vaults always show a lock.
 */
package com.lorranex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.data.VaskChatListItem
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskVault

/** The common layout of a chat list row: avatar, title, one-line preview and an unread count. */
@Composable
private fun VaskListRow(
    title: String,
    subtitle: String?,
    avatarUri: String?,
    icon: ImageVector?,
    unreadCount: Int,
    onClick: () -> Unit,
) {
    // Clip before clickable keeps the press ripple rounded; padding after clickable makes the
    // padded area part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title also feeds the avatar's initials and content description; the icon shows only
        // when there is no picture.
        VaskAvatar(title, avatarUri, 52.dp, icon)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the texts all the width left over, keeping the badge at the end and
        // ellipsizing long titles.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = VaskColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank preview drops the second line instead of leaving an empty one.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = VaskColors.secondaryText, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Zero or negative counts show no badge.
        if (unreadCount > 0) {
            Spacer(Modifier.width(8.dp))
            // Counts above 99 are capped, so 150 shows "99+".
            Text(
                if (unreadCount > 99) "99+" else unreadCount.toString(),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(VaskColors.accentBlue)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

/** A direct chat in the chats list: the contact, the last message preview and the unread count. */
@Composable
fun VaskChatRow(item: VaskChatListItem.Direct, onClick: () -> Unit) {
    // No icon is passed, so a contact without a picture shows the initials of the title.
    VaskListRow(item.title, item.subtitle, item.contact.avatarLocalUri, null, item.unreadCount, onClick)
}

/** A group chat in the chats list. */
@Composable
fun VaskGroupChatRow(group: VaskGroupChat, onClick: () -> Unit) {
    // Count 0 means group rows never show a badge.
    VaskListRow(group.title, group.subtitle, group.avatarLocalUri, Icons.Filled.Group, 0, onClick)
}

/** A private vault in the chats list, with its latest item as the preview. */
@Composable
fun VaskVaultChatRow(vault: VaskVault, onClick: () -> Unit) {
    // With a null picture, the lock icon is always what shows.
    VaskListRow(vault.title, vault.latestPreview, null, Icons.Filled.Lock, 0, onClick)
}
