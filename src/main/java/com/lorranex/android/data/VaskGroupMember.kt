/*
 * Describes one user's membership in a group, with flags derived from role and departure.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskGroupMember(
    val id: String,
    val userId: String? = null,
    val role: String = "member",
    val joinedAt: String = Instant.now().toString(),
    val leftAt: String? = null,
    val user: VaskGroupUser? = null
) {
    /**
     * Membership stays active until a leave timestamp is set.
     */
    val isActive: Boolean get() = leftAt == null
    val canManage: Boolean get() = role == "owner" || role == "admin"
}
