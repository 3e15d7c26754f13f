/*
 * Turns the local microphone on or off in a coroutine, with muted=true mapped to
 * setMicrophoneEnabled(false).
 */
package com.lorranex.android.call

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

internal class VaskLiveKitServiceSetMicrophoneMutedClosure1x1(
  private val room: Room,
  private val muted: Boolean
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // Failures are swallowed on purpose.
    runCatching {
      room.localParticipant.setMicrophoneEnabled(!muted)
    }
  }
}
