package com.lorranex.android.call

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.lorranex.android.data.VaskLocalDataStore

// Renders one remote participant tile, preferring the saved contact's name and avatar.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
class VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedItemsDefaultClosure77x56x55x5(
    private val items: List<Any?>,
    private val store: VaskLocalDataStore,
    private val liveKit: VaskLiveKitService,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws if the grid's item list holds anything other than remote participant
        // states.
        val participant = items[index] as VaskLiveKitService.RemoteParticipantState
        val fallbackProfile = store.contacts.firstOrNull { it.targetUserId == participant.identity }
        // A saved contact's display name wins only when non-blank; otherwise the participant's own
        // name is used. The room avatar URI takes precedence over the contact's avatar.
        ParticipantTile(
            displayName = fallbackProfile?.displayName?.takeIf { it.isNotBlank() } ?: participant.displayName,
            videoTrack = participant.videoTrack,
            isMuted = participant.isMuted,
            isSpeaking = participant.isSpeaking,
            eglBaseContext = liveKit.sharedEglBase.eglBaseContext,
            avatarLocalUri = store.roomAvatarLocalUris[participant.identity] ?: fallbackProfile?.avatarLocalUri,
        )
    }
}
