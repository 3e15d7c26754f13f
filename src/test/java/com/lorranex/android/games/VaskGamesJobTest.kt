package com.lorranex.android.games

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.SurfaceViewRenderer
import stubs.games.NekoServerStandIn

/**
 * Job 41: Worms' room is started at its fixed game host (the game host stand-in), and the Neko client
 * connects to the room it answers and gets to negotiating. Building the WebRTC peer needs the native
 * WebRTC library, which Robolectric lacks, so the test stops there.
 */
@RunWith(RobolectricTestRunner::class)
class VaskGamesJobTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val neko = NekoServerStandIn("NEKO_PASSWORD_PLACEHOLDER", setOf("worms", "heroes"), heartbeatSeconds = 1)
    private val clients = mutableListOf<VaskNekoClient>()

    @After
    fun tearDown() {
        clients.forEach { it.disconnect() }
        neko.stop()
    }

    private fun client(url: String, password: String, states: MutableList<String>) =
        VaskNekoClient(url, password, "Alice", SurfaceViewRenderer(context)) { states += it }.also { clients += it; it.connect() }

    @Test
    fun theRoomIsStartedAndTheClientConnectsWithTheRoomPassword() {
        val port = neko.start(0)
        NekoServerStandIn.redirectGameHosts("http://127.0.0.1:$port")
        // The games screen's room start for Worms, then the stream address as the game screen makes it.
        val body = runBlocking { VaskGamesScreensStartRoomIfNeededBodyClosure1x1("$VASK_GAME_BASE_URL/room/worms/start")(this) }
        val streamUrl = JSONObject(body).getString("url")
        assertEquals("http://127.0.0.1:$port", streamUrl)
        val wsUrl = streamUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws"

        val states = CopyOnWriteArrayList<String>()
        client(wsUrl, "NEKO_PASSWORD_PLACEHOLDER", states)
        waitUntil { "negotiating" in states && "client/heartbeat" in neko.received["Alice"].orEmpty() }
        assertEquals(listOf("ws_connected", "negotiating"), states.filter { it == "ws_connected" || it == "negotiating" })

        val refused = CopyOnWriteArrayList<String>()
        client(wsUrl, "wrong", refused)
        waitUntil { refused.any { it.startsWith("server_error") } }
        assertEquals("server_error: invalid password", refused.first { it.startsWith("server_error") })
    }
}
