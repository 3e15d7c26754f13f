package com.lorranex.android.call

import kotlinx.coroutines.CoroutineScope

// Stops sharing the screen into the room.
internal class VaskGroupCallScreenVaskGroupCallScreenClosure1x7x5x1x1(
    private val liveKit: VaskLiveKitService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        liveKit.setScreenShare(false, mediaProjectionIntent = null)
    }
}
