package com.lorranex.android.games

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer
import stubs.games.NekoServerStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Job 41: a game's room is started from the games screen on the game host stand-in, and the Neko
 * client connects to the room it answers and gets to negotiating. Building the WebRTC peer needs the
 * native WebRTC library, which Robolectric lacks, so the test stops there.
 */
@RunWith(RobolectricTestRunner::class)
class VaskGamesJobTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val neko = NekoServerStandIn("NEKO_PASSWORD_PLACEHOLDER", setOf("worms", "heroes"), heartbeatSeconds = 1)
    private val clients = mutableListOf<VaskNekoClient>()

    @After
    fun tearDown() {
        clients.forEach { it.disconnect() }
        neko.stop()
        forgetStore()
    }

    private fun client(url: String, password: String, states: MutableList<String>) =
        VaskNekoClient(url, password, "Alice", SurfaceViewRenderer(context)) { states += it }.also { clients += it; it.connect() }

    @Test
    fun theRoomIsStartedAndTheClientConnectsWithTheRoomPassword() {
        AndroidKeyStoreStandIn.install()
        var opened: VaskGame? = null
        val store = VaskLocalDataStore.getInstance(context)
        compose.setContent { VaskGamesScreen(store, {}, { opened = it }) }
        val port = neko.start(0)
        NekoServerStandIn.redirectGameHosts("http://127.0.0.1:$port")
        compose.onNodeWithText(context.getString(R.string.game_worms_title)).performClick()
        compose.waitUntil(10_000) { opened != null }
        assertEquals("http://127.0.0.1:$port", opened!!.streamUrl)

        // As the game screen opens the stream: the room's address as a socket, at /ws.
        val wsUrl = opened!!.streamUrl.replace("https://", "wss://").replace("http://", "ws://") + "/ws"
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
