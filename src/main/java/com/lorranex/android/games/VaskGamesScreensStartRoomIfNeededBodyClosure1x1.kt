package com.lorranex.android.games

import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class VaskGamesScreensStartRoomIfNeededBodyClosure1x1(
    private val url: String,
) : suspend (CoroutineScope) -> String {
    // Blocking fetch of the response body; the long read timeout waits for the room to start.
    override suspend fun invoke(scope: CoroutineScope): String {
        // Runs a blocking request on the caller's thread, so it must be invoked from a background
        // dispatcher.
        val connection = URL(url).openConnection()
        connection.connectTimeout = 5_000
        // A read timeout of 170 seconds lets the request wait while the room starts; the connect
        // timeout stays at 5 seconds.
        connection.readTimeout = 170_000
        return connection.getInputStream().bufferedReader().readText()
    }
}
