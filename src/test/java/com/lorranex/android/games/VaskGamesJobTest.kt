/*
 * Drives the games screen from launch to game input with both servers in-process: a local backend,
 * on which the user is activated through the store, and a Neko game host that records what each
 * user sends. The test navigates by string resources and waits until the host has received a
 * control request and the connecting text is gone. It then taps the middle of the screen and
 * decodes the input frames the host recorded. It ends by connecting a VaskNekoClient directly with
 * a wrong password. tearDown releases clients, activity, socket, servers and the store singleton,
 * in that order.
 */
package com.lorranex.android.games

import android.content.Context
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.MainActivity
import com.lorranex.android.R
import com.lorranex.android.VaskStart
import com.lorranex.android.VaskStart.Companion.open
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.webrtc.SurfaceViewRenderer
import stubs.backend.VaskBackendStandIn
import stubs.games.NekoServerStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * From the app's start: Services, Games, Worms starts the game's room on the game host
 * stand-in at the app's own host name, and the app's game screen connects its Neko client to that
 * host over wss: it negotiates a WebRTC peer with the host, asks for control, and a tap on the
 * stream reaches the host as input on the data channel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaskGamesJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private val neko = NekoServerStandIn(context, "NEKO_PASSWORD_PLACEHOLDER", setOf("worms", "heroes"), heartbeatSeconds = 1)
    /**
     * Clients the test makes itself, kept so tearDown disconnects them even when an assertion
     * fails first.
     */
    private val clients = mutableListOf<VaskNekoClient>()
    private var app: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        clients.forEach { it.disconnect() }
        app?.close()
        // A nullable lookup, so tearDown does not build a store just to close it.
        VaskLocalDataStore.peekInstance()?.disconnectRealtime()
        neko.stop()
        backend.stop()
        forgetStore()
    }

    @Test
    fun theRoomIsStartedAndATapOnTheStreamReachesTheGame() {
        val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE)}"
        AndroidKeyStoreStandIn.install()
        useBackend(context, baseUrl)
        val store = VaskLocalDataStore.getInstance(context)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        val port = neko.start(0)
        neko.redirectGameHosts()
        app = VaskStart.launchApp(context, baseUrl)
        compose.onNodeWithText("Continue").performClick()

        compose.open(R.string.tab_os)
        compose.open(R.string.games)
        compose.open(R.string.game_worms_title)
        val connecting = context.getString(R.string.game_stream_connecting)
        // Two conditions: the host has seen the control request from the user, and no node still
        // shows the connecting text.
        compose.waitUntil(60_000) {
            "control/request" in neko.received["Alice"].orEmpty() && compose.onAllNodesWithText(connecting).fetchSemanticsNodes().isEmpty()
        }

        // click() with no position taps the root's centre.
        compose.onRoot().performTouchInput { click() }
        // The list below must then hold exactly three frames.
        compose.waitUntil(60_000) { neko.input["Alice"].orEmpty().size >= 3 }
        val frames = neko.input.getValue("Alice").toList()
        // Each frame prints as its first byte and a 16-bit little-endian number from bytes 1 and
        // 2: the first gives 1 and 4, the others 3 and 8, then 4 and 8.
        assertEquals(listOf("1 4", "3 8", "4 8"), frames.map { "${it[0]} ${it[1] + (it[2].toInt() shl 8)}" })
        // The move goes to the video pixel under the tap: the stream's area is the screen less 20dp at its foot.
        val size = compose.onRoot().fetchSemanticsNode().size
        val area = size.height - with(compose.density) { 20.dp.toPx() }
        // The first frame's four bytes from offset 3, matching its value 4, are read as two
        // little-endian shorts: x, then y.
        val move = ByteBuffer.wrap(frames[0], 3, 4).order(ByteOrder.LITTLE_ENDIAN)
        // The tap is at the root's centre; videoPoint maps it onto a 1280 by 720 video, with the
        // full width and the reduced height as the view.
        assertEquals(videoPoint(false, 1280, 720, size.width / 2f, size.height / 2f, size.width.toFloat(), area),
            move.short.toInt() to move.short.toInt())

        // As the game screen opens the stream, with a wrong password: the host refuses it.
        val refused = CopyOnWriteArrayList<String>()
        // The callback collects every message the client reports from any thread, hence the
        // copy-on-write list.
        VaskNekoClient("ws://127.0.0.1:$port/ws", "wrong", "Alice", SurfaceViewRenderer(context)) { refused += it }
            .also { clients += it; it.connect() }
        waitUntil { refused.any { it.startsWith("server_error") } }
        assertEquals("server_error: invalid password", refused.first { it.startsWith("server_error") })
    }
}
