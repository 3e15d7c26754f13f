package com.lorranex.android.games

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import java.nio.ByteBuffer
import java.nio.ByteOrder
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
 * Job 41: a game's room is started from the games screen on the game host stand-in, and the game's
 * stream screen connects to the room it answers: the Neko client negotiates a WebRTC peer with the
 * host, asks for control, and a tap on the stream reaches the host as input on the data channel.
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
    private val neko = NekoServerStandIn(context, "NEKO_PASSWORD_PLACEHOLDER", setOf("worms", "heroes"), heartbeatSeconds = 1)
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
    fun theRoomIsStartedAndATapOnTheStreamReachesTheGame() {
        AndroidKeyStoreStandIn.install()
        val store = VaskLocalDataStore.getInstance(context)
        val port = neko.start(0)
        NekoServerStandIn.redirectGameHosts("http://127.0.0.1:$port")
        compose.setContent {
            // The games screen, then the stream screen of the game it hands on, at the address of the started room.
            var game by remember { mutableStateOf<VaskGame?>(null) }
            game?.let { VaskGameStreamNativeScreen(it, store) { game = null } } ?: VaskGamesScreen(store, {}, { game = it })
        }
        compose.onNodeWithText(context.getString(R.string.game_worms_title)).performClick()
        val connecting = context.getString(R.string.game_stream_connecting)
        compose.waitUntil(20_000) {
            "control/request" in neko.received["Vask"].orEmpty() && compose.onAllNodesWithText(connecting).fetchSemanticsNodes().isEmpty()
        }

        compose.onRoot().performTouchInput { click() }
        compose.waitUntil(10_000) { neko.input["Vask"].orEmpty().size >= 3 }
        val frames = neko.input.getValue("Vask").toList()
        assertEquals(listOf("1 4", "3 8", "4 8"), frames.map { "${it[0]} ${it[1] + (it[2].toInt() shl 8)}" })
        // The move goes to the video pixel under the tap: the stream's area is the screen less 20dp at its foot.
        val size = compose.onRoot().fetchSemanticsNode().size
        val area = size.height - with(compose.density) { 20.dp.toPx() }
        val move = ByteBuffer.wrap(frames[0], 3, 4).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(videoPoint(false, 1280, 720, size.width / 2f, size.height / 2f, size.width.toFloat(), area),
            move.short.toInt() to move.short.toInt())

        // As the game screen opens the stream, with a wrong password: the host refuses it.
        val refused = CopyOnWriteArrayList<String>()
        client("ws://127.0.0.1:$port/ws", "wrong", refused)
        waitUntil { refused.any { it.startsWith("server_error") } }
        assertEquals("server_error: invalid password", refused.first { it.startsWith("server_error") })
    }
}
