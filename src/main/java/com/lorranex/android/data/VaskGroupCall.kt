/*
 * Holds one group call's state, defaulting to an active audio call in the eu region that starts
 * when the object is built; activity comes from the status text and from participants' leave
 * times.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskGroupCall(
    val id: String,
    val groupChatId: String? = null,
    val startedBy: String,
    val mediaType: String = "audio",
    val status: String = "active",
    val starter: VaskGroupUser? = null,
    val participants: List<VaskGroupCallParticipant> = emptyList(),
    val startedAt: String = Instant.now().toString(),
    val endedAt: String? = null,
    val region: String = "eu",
) {
    /**
     * Only the exact lowercase text "active" counts, so any other value or letter case means
     * inactive.
     */
    val isActive: Boolean get() = status == "active"
    val activeParticipants: List<VaskGroupCallParticipant>
        get() = participants.filter { it.isActive }
}
