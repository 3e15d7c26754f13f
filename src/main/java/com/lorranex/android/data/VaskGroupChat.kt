/*
 * Holds one group chat's state and derives display values from its members and last message,
 * recomputed on each read.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskGroupChat(
    val id: String,
    val title: String,
    val createdBy: String,
    val members: List<VaskGroupMember> = emptyList(),
    val lastMessage: VaskGroupMessage? = null,
    val activeCall: VaskGroupCall? = null,
    val avatarUrl: String? = null,
    val avatarLocalUri: String? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString(),
) {
    val activeMembers: List<VaskGroupMember>
        get() = members.filter { it.isActive }

    /**
     * Active members with no user or display name are skipped, so this can be shorter than
     * activeMembers.
     */
    val memberNames: List<String>
        get() = activeMembers.mapNotNull { it.user?.displayName }

    /**
     * A missing or blank last message falls back to active member names joined with ", ", which is
     * empty when none have names.
     */
    val subtitle: String
        get() = lastMessage?.text?.takeIf { it.isNotBlank() } ?: memberNames.joinToString(", ")
}
