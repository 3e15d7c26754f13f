/*
 * Immutable invitation record: status and timestamps stay raw strings, while the code and invitee
 * details may be null.
 */
package com.lorranex.android.data

data class VaskInvitation(
    val id: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val usedAt: String? = null,
    val code: String? = null,
    val invitedHandle: String? = null,
    val invitedDisplayName: String? = null,
    val invitedVaskId: String? = null
)
