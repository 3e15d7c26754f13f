package com.lorranex.android.call

import androidx.activity.result.ActivityResult
import kotlinx.coroutines.CoroutineScope

// Starts screen sharing with the media projection result returned by the launcher.
internal class VaskGroupCallScreenVaskGroupCallScreenScreenShareLauncherClosure1x1x1(
    private val liveKit: VaskLiveKitService,
    private val result: ActivityResult,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The launcher result's data is passed as is; it may be null when the intent carried no
        // data.
        liveKit.setScreenShare(true, mediaProjectionIntent = result.data)
    }
}
