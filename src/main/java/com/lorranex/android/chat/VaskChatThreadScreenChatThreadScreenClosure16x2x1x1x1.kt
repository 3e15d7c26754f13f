/*
 * Once per second, publishes the elapsed seconds of the active group call into
 * callDurationSeconds. Elapsed time is measured from the call's startedAt against the device clock
 * shifted by the server offset. Every 30 ticks it also reloads groups from the remote source. The
 * loop runs until its coroutine is cancelled.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskGroupCall
import com.lorranex.android.data.VaskLocalDataStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x1x1(
    private val store: VaskLocalDataStore,
    private val activeGroupCall: VaskGroupCall,
    private val callDurationSeconds: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var tick = 0
        while (true) {
            // Parsed again on each tick; an unparseable startedAt yields null and a duration of 0.
            val start = runCatching { Instant.parse(activeGroupCall.startedAt) }.getOrNull()
            val nowMs = System.currentTimeMillis() + store.groupCallController.serverClockOffsetMs
            // Example: a start at 10:00:00.000 and an adjusted now of 10:01:05.500 give 65500 ms,
            // or 65 seconds; a start in the future is clamped to 0.
            callDurationSeconds.value = start?.let { startedAt ->
                ((nowMs - startedAt.toEpochMilli()) / 1000L).coerceAtLeast(0L).toInt()
            } ?: 0

            // Refresh the group list every 30 ticks.
            tick += 1
            // True on ticks 30, 60 and so on, roughly every 30 seconds.
            if (tick % 30 == 0) {
                store.groupChatController.loadGroupsRemote(true)
            }

            // The loop's only suspension point, and the point where cancellation ends it.
            delay(1_000L)
        }
    }
}
