/*
 * Collects a LiveKit room's event stream and mirrors it into the service: connection events set
 * the service's connectionState string, and participant, track and active-speaker events make the
 * service refresh its remote participants. The closure is a suspend function of a CoroutineScope,
 * so it runs for as long as the coroutine that invokes it keeps collecting.
 */
package com.lorranex.android.call

import android.util.Log
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class VaskLiveKitServiceObserveRoomEventsClosure(
  private val room: Room,
  private val service: VaskLiveKitService
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // With collectLatest, a new event cancels any handler still suspended on the previous one, so
    // only the newest event's handling is sure to finish.
    room.events.events.collectLatest { event ->
      when (event) {
        is RoomEvent.Connected -> {
          Log.d("VaskLiveKit", "room connected, participants=${room.remoteParticipants.size}")
          // connectionState is a plain string, and this collector writes only the literals
          // "connected", "disconnected" and "reconnecting", so readers must match them exactly.
          service.connectionState = "connected"
        }

        is RoomEvent.Disconnected -> {
          Log.d("VaskLiveKit", "room disconnected reason=${event.reason}")
          service.connectionState = "disconnected"
        }

        is RoomEvent.Reconnecting -> {
          Log.d("VaskLiveKit", "room reconnecting")
          service.connectionState = "reconnecting"
        }

        is RoomEvent.ParticipantConnected -> {
          Log.d("VaskLiveKit", "participant connected: ${event.participant.identity}")
          // The participant list is rebuilt by the service on each change instead of being patched
          // from this event.
          service.refreshRemoteParticipants()
        }

        is RoomEvent.ParticipantDisconnected -> {
          Log.d("VaskLiveKit", "participant disconnected: ${event.participant.identity}")
          service.refreshRemoteParticipants()
        }

        is RoomEvent.TrackPublished -> {
          Log.d("VaskLiveKit", "track published: kind=${event.publication.kind} participant=${event.participant.identity}")
          service.refreshRemoteParticipants()
        }

        is RoomEvent.TrackSubscribed,
        is RoomEvent.TrackUnpublished,
        is RoomEvent.TrackUnsubscribed,
        is RoomEvent.LocalTrackSubscribed,
        is RoomEvent.ParticipantConnected,
        is RoomEvent.ParticipantDisconnected,
        is RoomEvent.ActiveSpeakersChanged -> service.refreshRemoteParticipants()

        else -> {}
      }
    }
  }
}
