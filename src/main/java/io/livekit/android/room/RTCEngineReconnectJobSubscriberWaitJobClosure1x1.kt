/*
 * Wraps a wait on the engine's subscriber observer as a suspend function with a CoroutineScope
 * receiver, so it can serve as a job body; the scope itself goes unused.
 */
package io.livekit.android.room

import io.livekit.android.room.util.PeerConnectionStateObservable
import io.livekit.android.room.util.waitUntilConnected
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until the engine's subscriber peer connection reports it is connected.
 */
internal class RTCEngineReconnectJobSubscriberWaitJobClosure1x1(
    private val engine: RTCEngine,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws ClassCastException if the observer has another type; waitUntilConnected
        // is an extension on that type.
        val observable = engine.subscriberObserver as PeerConnectionStateObservable
        observable.waitUntilConnected()
    }
}
