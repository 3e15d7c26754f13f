package com.lorranex.android.call

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.lorranex.android.data.VaskLocalDataStore

// The local participant's tile: this user's camera (or shared screen) and profile picture.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x6x1x1(
    private val liveKit: VaskLiveKitService,
    private val store: VaskLocalDataStore,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val profile = store.profile.value
        // The tile shows the shared screen while sharing, and the camera while it is on.
        val track = if (liveKit.isScreenSharing) {
            liveKit.localScreenShareTrack ?: liveKit.localVideoTrack
        } else if (liveKit.isCameraOn) {
            liveKit.localVideoTrack
        } else {
            null
        }
        ParticipantTile(
            displayName = "${profile.displayName} (you)",
            videoTrack = track,
            isMuted = liveKit.isMuted,
            isSpeaking = liveKit.localIsSpeaking,
            eglBaseContext = liveKit.sharedEglBase.eglBaseContext,
            avatarLocalUri = profile.avatarLocalUri,
        )
    }
}
