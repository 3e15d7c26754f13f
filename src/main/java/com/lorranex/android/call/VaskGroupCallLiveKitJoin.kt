/*
 * Joins the group call's LiveKit room using the URL, token and media type from a join result.
 */
package com.lorranex.android.call

import com.lorranex.android.data.VaskGroupCallJoinResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class VaskGroupCallLiveKitJoin(
    private val controller: VaskGroupCallController,
    private val result: VaskGroupCallJoinResult,
) : suspend (CoroutineScope) -> Boolean? {
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        // Returns true once join completes, or null if it has not finished within 20 seconds.
        return withTimeoutOrNull(20_000L) {
            controller.liveKit.join(result.livekit.url, result.livekit.token, result.call.mediaType)
            true
        }
    }
}
