/*
 * Stand-in for a LiveKit media server (an SFU, which can't run here): the signal socket <base>/rtc
 * of LiveKit's protocol (protobuf SignalRequest/SignalResponse of the livekit.LivekitRtc classes in
 * livekit-android) on a Javalin server, as far as LiveKit's Android client uses it.
 *
 * The access token (the access_token query parameter) is checked by the given [claimsOf]; its
 * "sub", "name" and "video.room" claims make the participant. The join response holds the room,
 * the participant, the others already in it and the ICE servers (STUN on the host the client
 * reached); the client's publisher peer connection is primary. Its offers are answered by a
 * server-side peer of the WebRTC stand-in (stubs/webrtc) in this process, ICE candidates trickle
 * both ways; AddTrackRequest is answered with the published track, mute and publish are told to
 * the others as participant updates, as are joins and leaves; pings are answered. No media is
 * forwarded, so nobody subscribes to a track.
 */
package stubs.livekit

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.nio.ByteBuffer
import java.util.UUID
import livekit.LivekitModels
import livekit.LivekitRtc
import org.json.JSONObject
import stubs.webrtc.Factory
import stubs.webrtc.Peer

class LiveKitServerStandIn(private val claimsOf: (token: String) -> JSONObject?) {
    private class Participant(val ctx: WsContext, val room: String, val identity: String, val name: String) {
        val sid = "PA_" + id()
        val joinedAt = System.currentTimeMillis() / 1000
        val tracks = LinkedHashMap<String, LivekitModels.TrackInfo>()
        var version = 1
        val factory = Factory()
        var publisher: Peer? = null
        val pendingCandidates = mutableListOf<String>()

        /**
         * Every participant may publish, subscribe and send data whatever its token grants, while
         * LiveKit's server takes these permissions from the token's video grant.
         */
        fun info(state: LivekitModels.ParticipantInfo.State = LivekitModels.ParticipantInfo.State.ACTIVE): LivekitModels.ParticipantInfo =
            LivekitModels.ParticipantInfo.newBuilder().setSid(sid).setIdentity(identity).setName(name).setState(state)
                .setJoinedAt(joinedAt).setVersion(version).setIsPublisher(tracks.isNotEmpty()).addAllTracks(tracks.values)
                .setPermission(LivekitModels.ParticipantPermission.newBuilder().setCanPublish(true).setCanSubscribe(true).setCanPublishData(true))
                .build()

        fun send(response: LivekitRtc.SignalResponse.Builder) = synchronized(this) {
            runCatching { ctx.send(ByteBuffer.wrap(response.build().toByteArray())) }
        }
    }

    private val lock = Any()
    private val participants = HashMap<String, Participant>()
    private val roomSids = HashMap<String, String>()

    /** Serves the signal socket at [base]/rtc and its validation at [base]/rtc/validate. */
    fun install(app: Javalin, base: String) {
        app.get("$base/rtc/validate") { ctx ->
            if (claimsOf(ctx.queryParam("access_token").orEmpty())?.optJSONObject("video")?.optBoolean("roomJoin") == true) ctx.result("success")
            else ctx.status(401).result("invalid token")
        }
        app.ws("$base/rtc") { ws ->
            ws.onConnect { ctx -> join(ctx) }
            ws.onBinaryMessage { ctx ->
                val participant = synchronized(lock) { participants[ctx.sessionId()] } ?: return@onBinaryMessage
                val request = LivekitRtc.SignalRequest.parseFrom(ctx.data().copyOfRange(ctx.offset(), ctx.offset() + ctx.length()))
                handle(participant, request)
            }
            ws.onClose { ctx -> synchronized(lock) { participants[ctx.sessionId()]?.let(::leave) } }
            ws.onError { ctx -> synchronized(lock) { participants[ctx.sessionId()]?.let(::leave) } }
        }
    }

    private fun join(ctx: WsContext) {
        val claims = claimsOf(ctx.queryParam("access_token").orEmpty())
        val room = claims?.optJSONObject("video")?.takeIf { it.optBoolean("roomJoin") }?.optString("room")
        if (claims == null || room.isNullOrEmpty()) return ctx.closeSession(4401, "invalid token")
        val host = ctx.header("Host").orEmpty().substringBeforeLast(':').ifEmpty { "127.0.0.1" }
        val participant = Participant(ctx, room, claims.optString("sub"), claims.optString("name"))
        synchronized(lock) {
            val others = participants.values.filter { it.room == room }
            participants[ctx.sessionId()] = participant
            // The creation time is the joining participant's own join time, so each join reports a
            // new one, and a room's sid stays with its name after everyone leaves.
            val roomInfo = LivekitModels.Room.newBuilder().setSid(roomSids.getOrPut(room) { "RM_" + id() }).setName(room)
                .setNumParticipants(others.size + 1).setCreationTime(participant.joinedAt)
            // The server version is fixed, and the 5 s ping interval and 15 s timeout are not
            // enforced: no session is closed for missing pings.
            participant.send(LivekitRtc.SignalResponse.newBuilder().setJoin(LivekitRtc.JoinResponse.newBuilder()
                .setRoom(roomInfo).setParticipant(participant.info()).addAllOtherParticipants(others.map { it.info() })
                .setServerVersion("1.8.0").setSubscriberPrimary(false).setPingInterval(5).setPingTimeout(15)
                .addIceServers(LivekitRtc.ICEServer.newBuilder().addUrls("stun:$host:3478"))))
            update(participant, participant.info())
        }
    }

    private fun handle(participant: Participant, request: LivekitRtc.SignalRequest) {
        when (request.messageCase) {
            LivekitRtc.SignalRequest.MessageCase.OFFER -> answer(participant, request.offer.sdp)
            LivekitRtc.SignalRequest.MessageCase.TRICKLE -> {
                val candidate = JSONObject(request.trickle.candidateInit).optString("candidate")
                val publisher = participant.publisher
                // Only a publisher connection exists here, so candidates for the subscriber target
                // are dropped, while LiveKit's client and server also keep a subscriber
                // connection.
                if (request.trickle.target != LivekitRtc.SignalTarget.PUBLISHER || candidate.isEmpty()) return
                // Candidates that arrive before the offer's remote description is set wait in
                // pendingCandidates, and answer() adds them once it is set.
                val pending = synchronized(participant.pendingCandidates) { (publisher?.remote == null).also { if (it) participant.pendingCandidates += candidate } }
                if (!pending) publisher!!.addIceCandidate(candidate)
            }
            LivekitRtc.SignalRequest.MessageCase.ADD_TRACK -> {
                val add = request.addTrack
                // The mime type is fixed by track type, VP8 for video and Opus for audio, whatever
                // codecs the request lists.
                val track = LivekitModels.TrackInfo.newBuilder().setSid("TR_" + id()).setName(add.name).setType(add.type)
                    .setSource(add.source).setMuted(add.muted).setWidth(add.width).setHeight(add.height)
                    .setMimeType(if (add.type == LivekitModels.TrackType.VIDEO) "video/VP8" else "audio/opus").build()
                participant.tracks[track.sid] = track
                participant.version++
                participant.send(LivekitRtc.SignalResponse.newBuilder().setTrackPublished(LivekitRtc.TrackPublishedResponse.newBuilder().setCid(add.cid).setTrack(track)))
                synchronized(lock) { update(participant, participant.info()) }
            }
            LivekitRtc.SignalRequest.MessageCase.MUTE -> {
                val track = participant.tracks[request.mute.sid] ?: return
                participant.tracks[track.sid] = track.toBuilder().setMuted(request.mute.muted).build()
                participant.version++
                synchronized(lock) { update(participant, participant.info()) }
            }
            LivekitRtc.SignalRequest.MessageCase.LEAVE -> synchronized(lock) { leave(participant) }
            LivekitRtc.SignalRequest.MessageCase.PING -> participant.send(LivekitRtc.SignalResponse.newBuilder().setPong(System.currentTimeMillis()))
            LivekitRtc.SignalRequest.MessageCase.PING_REQ -> participant.send(LivekitRtc.SignalResponse.newBuilder().setPongResp(
                LivekitRtc.Pong.newBuilder().setLastPingTimestamp(request.pingReq.timestamp).setTimestamp(System.currentTimeMillis())))
            else -> Unit
        }
    }

    /** The server's end of the participant's publisher connection answers its offer. */
    private fun answer(participant: Participant, sdp: String) {
        val peer = participant.publisher ?: Peer(participant.factory, ServerObserver(participant), null).also { participant.publisher = it }
        val offer = org.webrtc.SessionDescription(org.webrtc.SessionDescription.Type.OFFER, sdp)
        peer.setRemoteDescription(Done {
            synchronized(participant.pendingCandidates) { participant.pendingCandidates.toList().also { participant.pendingCandidates.clear() } }.forEach(peer::addIceCandidate)
            peer.createAnswer(Done(onCreate = { answer ->
                peer.setLocalDescription(Done {
                    participant.send(LivekitRtc.SignalResponse.newBuilder().setAnswer(LivekitRtc.SessionDescription.newBuilder().setType("answer").setSdp(answer.description)))
                }, answer)
            }))
        }, offer)
    }

    private fun leave(participant: Participant) {
        if (participants.remove(participant.ctx.sessionId()) == null) return
        participant.publisher?.close()
        participant.factory.signaling.shutdown()
        participant.version++
        update(participant, participant.info(LivekitModels.ParticipantInfo.State.DISCONNECTED))
    }

    /** Tells the others (under [lock]) in [participant]'s room of its new state. */
    private fun update(participant: Participant, info: LivekitModels.ParticipantInfo) {
        participants.values.filter { it.room == participant.room && it !== participant }.forEach {
            it.send(LivekitRtc.SignalResponse.newBuilder().setUpdate(LivekitRtc.ParticipantUpdate.newBuilder().addParticipants(info)))
        }
    }

    private class ServerObserver(private val participant: Participant) : org.webrtc.PeerConnection.Observer {
        override fun onIceCandidate(candidate: org.webrtc.IceCandidate) {
            val init = JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex)
            participant.send(LivekitRtc.SignalResponse.newBuilder().setTrickle(LivekitRtc.TrickleRequest.newBuilder()
                .setCandidateInit(init.toString()).setTarget(LivekitRtc.SignalTarget.PUBLISHER)))
        }
        override fun onSignalingChange(state: org.webrtc.PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(state: org.webrtc.PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: org.webrtc.PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out org.webrtc.IceCandidate>) = Unit
        override fun onAddStream(stream: org.webrtc.MediaStream) = Unit
        override fun onRemoveStream(stream: org.webrtc.MediaStream) = Unit
        override fun onDataChannel(channel: org.webrtc.DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    private class Done(private val onCreate: (org.webrtc.SessionDescription) -> Unit = {}, private val onSet: () -> Unit = {}) : org.webrtc.SdpObserver {
        override fun onCreateSuccess(sdp: org.webrtc.SessionDescription) = onCreate(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String?) = android.util.Log.e("LiveKitServerStandIn", "create: $error").let {}
        override fun onSetFailure(error: String?) = android.util.Log.e("LiveKitServerStandIn", "set: $error").let {}
    }

    private companion object {
        fun id(): String = UUID.randomUUID().toString().replace("-", "").take(12)
    }
}
