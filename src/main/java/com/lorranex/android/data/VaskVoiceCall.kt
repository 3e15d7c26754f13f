/*
 * Holds one call between a caller and a callee, and answers from one viewing user's side who the
 * other party is. Each remote helper checks the viewer against the caller only, so a viewer who is
 * neither party is shown the caller's details.
 */
package com.lorranex.android.data

import java.time.Instant

data class VaskVoiceCall(
    val id: String,
    val callerUserId: String,
    val calleeUserId: String,
    val mediaType: String = "audio",
    val status: VaskVoiceCallStatus,
    val callerDisplayName: String? = null,
    val calleeDisplayName: String? = null,
    val callerHandle: String? = null,
    val calleeHandle: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val createdAt: String = Instant.now().toString(),
) {
    val isVideo: Boolean
        get() = mediaType == "video"

    fun isOutgoing(currentUserId: String): Boolean = callerUserId == currentUserId

    fun remoteUserId(currentUserId: String): String =
        if (callerUserId == currentUserId) calleeUserId else callerUserId

    /**
     * A null remote name falls back to the fixed label "Vask".
     */
    fun remoteDisplayName(currentUserId: String): String =
        if (callerUserId == currentUserId) {
            calleeDisplayName ?: "Vask"
        } else {
            callerDisplayName ?: "Vask"
        }

    fun remoteHandle(currentUserId: String): String? =
        if (callerUserId == currentUserId) calleeHandle else callerHandle
}
