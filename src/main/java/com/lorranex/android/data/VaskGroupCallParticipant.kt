/*
 * Describes one user's presence in a group call, by default unmuted, with video on and joined at
 * construction time.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskGroupCallParticipant(
    val id: String,
    val userId: String? = null,
    val joinedAt: String = Instant.now().toString(),
    val leftAt: String? = null,
    val isMuted: Boolean = false,
    val isVideoOn: Boolean = true,
    val user: VaskGroupUser? = null,
) {
    /**
     * Mute and video state do not matter here; setting any leave time marks the participant
     * inactive.
     */
    val isActive: Boolean get() = leftAt == null
}
