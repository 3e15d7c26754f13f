/*
 * Sets the local camera to the requested state and, on success, copies the camera state that
 * LiveKit reports back into the service's isCameraOn and logs it.
 */
package com.lorranex.android.call

import android.util.Log
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

internal class VaskLiveKitServiceToggleCameraClosure(
  private val room: Room,
  private val target: Boolean,
  private val service: VaskLiveKitService
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val result = runCatching {
      room.localParticipant.setCameraEnabled(target)
    }
    if (result.isSuccess) {
      // Sync UI state from LiveKit's authoritative value.
      service.isCameraOn = room.localParticipant.isCameraEnabled()
      Log.d("VaskLiveKit", "toggleCamera: done enabled=${service.isCameraOn} tracks=${room.localParticipant.trackPublications.size}")
    }
    // On failure, isCameraOn keeps its previous value and only the error is logged.
    result.onFailure { Log.e("VaskLiveKit", "toggleCamera: failed", it) }
  }
}
