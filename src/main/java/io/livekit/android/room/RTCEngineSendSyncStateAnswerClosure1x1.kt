package io.livekit.android.room

import io.livekit.android.webrtc.toProtoSessionDescription
import livekit.LivekitRtc
import livekit.org.webrtc.PeerConnection

/**
 * Converts the connection's local description to its protocol form, or null when none is set.
 */
internal class RTCEngineSendSyncStateAnswerClosure1x1 : suspend PeerConnection.() -> LivekitRtc.SessionDescription? {
    /**
     * Returns null rather than throwing when no local description is set, so callers must handle a
     * missing answer.
     */
    override suspend fun invoke(connection: PeerConnection): LivekitRtc.SessionDescription? =
        connection.localDescription?.toProtoSessionDescription()
}
