/*
 * Checks node selection, A/B pinning and tunnel fallback by rewriting entries of
 * VaskNodeSelector.productionNodes in place. Each entry points either at a loopback HttpServer
 * that answers /health with a chosen status, or at a port with no listener. Every test starts with
 * the A/B mode reset to NONE. tearDown stops every server, writes the saved entries back by index
 * and resets the mode again, so neither the shared node list nor the mode leaks into the next
 * test. Slow and fast servers share one latch, so the slow one always answers after the fast one.
 */
package com.lorranex.android.network

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.VaskABTestMode
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil

/** Node selection among loopback nodes, the A/B pin, and the tunnel's fallback to direct. */
@RunWith(RobolectricTestRunner::class)
class VaskNetworkJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val servers = mutableListOf<HttpServer>()
    /**
     * Copied with toList before any test changes the list, so tearDown can put each index back;
     * restoring by index works only while tests replace entries and never add or remove them.
     */
    private val original = VaskNodeSelector.productionNodes.toList()

    @Before
    fun setUp() {
        VaskABTestMode.setCurrent(context, VaskABTestMode.NONE)
    }

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        original.forEachIndexed { i, node -> nodes()[i] = node }
        VaskABTestMode.setCurrent(context, VaskABTestMode.NONE)
    }

    /** The production node list is fixed; the test points its entries at loopback servers. */
    @Suppress("UNCHECKED_CAST")
    private fun nodes() = VaskNodeSelector.productionNodes as MutableList<VaskBackendNode>

    /** Set once a node that is not slow has answered. */
    private val fastAnswered = CountDownLatch(1)

    /** A loopback node answering [status]; a slow one answers 400 ms after one that is not, however busy the machine. */
    private fun node(status: Int, slow: Boolean = false): String {
        // Port 0 lets the system pick a free port, read back from server.address.port below; a
        // backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/health") { exchange ->
            if (slow) fastAnswered.await().also { Thread.sleep(400) }
            // A length of -1 sends no body, so the prober sees only the status code; the fast
            // handler counts the latch down only after its reply is closed, so the slow handler's
            // 400 ms pause starts after the fast reply is already out.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
            if (!slow) fastAnswered.countDown()
        }
        // Each server runs its own default executor, so the slow server's handler, blocked on the
        // latch, cannot hold up the fast server.
        server.executor = null
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Binds an ephemeral port and closes the socket at once, giving a URL whose port nothing
     * listens on, so a probe there fails to connect.
     */
    private fun closedPort(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    @Test
    fun theFastestHealthyNodeIsChosenAndKept() {
        val slow = node(200, slow = true)
        val fast = node(200)
        nodes()[0] = VaskBackendNode("ru", slow)
        nodes()[1] = VaskBackendNode("eu", fast)
        // Results are healthy bases ordered fastest first: with a 2000 ms budget both answer, the
        // slow one about 400 ms later, giving [fast, slow], and the first becomes the current
        // base.
        assertEquals(listOf(fast, slow), VaskNodeSelector.selectFastestNode(context, 2000))
        assertEquals(fast, VaskNodeSelector.currentApiBase(context))

        // An unhealthy (5xx) node is left out; with none healthy the last choice stays.
        nodes()[1] = VaskBackendNode("eu", node(503))
        assertEquals(listOf(slow), VaskNodeSelector.selectFastestNode(context, 2000))
        // Entry 0 now refuses connections and entry 1 still answers 503, so no node is healthy.
        nodes()[0] = VaskBackendNode("ru", closedPort())
        assertEquals(emptyList<String>(), VaskNodeSelector.selectFastestNode(context, 500))
        assertEquals(slow, VaskNodeSelector.currentApiBase(context))
    }

    @Test
    fun anABTestModePinsTheNodeOfItsRegionWithoutProbing() {
        // Nothing listens on the ru entry's port, so a probe would drop it; getting its base back
        // shows that FORCE_RU skips the probe.
        nodes()[0] = VaskBackendNode("ru", closedPort())
        VaskABTestMode.setCurrent(context, VaskABTestMode.FORCE_RU)
        assertEquals(VaskABTestMode.FORCE_RU, VaskABTestMode.current(context))
        assertEquals(listOf(nodes()[0].apiBase), VaskNodeSelector.selectFastestNode(context, 500))
        assertEquals(nodes()[0].apiBase, VaskNodeSelector.currentApiBase(context))
        // FORCE_EU carries its own socket base and both turns Xray off and forces the relay.
        assertEquals("wss://api.node.example", VaskABTestMode.FORCE_EU.wsBase)
        assertTrue(VaskABTestMode.FORCE_EU.disableXray && VaskABTestMode.FORCE_EU.forceRelay)
        VaskABTestMode.setCurrent(context, VaskABTestMode.NONE)
        assertEquals(null, VaskABTestMode.NONE.apiBase)
    }

    @Test
    fun aTunnelStoppedBeforeItsPostedStartRunsStaysIdle() {
        val manager = VaskTunnelManager(context)
        // start posts its work to Robolectric's paused main looper, so stop runs before it; idle()
        // then runs the posted start, which must leave the state IDLE.
        manager.start(VaskTunnelNodes.eu)
        manager.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VaskTunnelState.IDLE, manager.status.state)
    }

    @Test
    fun theTunnelIsNotNeededWhileANodeAnswersAndFallsBackToDirectWhenXrayFails() {
        // Node 0 answers 200 and node 1 refuses, so startupEvaluate finds a healthy node within
        // its 1000 ms budget.
        nodes()[0] = VaskBackendNode("ru", node(200))
        nodes()[1] = VaskBackendNode("eu", closedPort())
        val healthy = VaskTunnelManager(context)
        healthy.startupEvaluate("unused", 1000)
        waitUntil { healthy.status.state == VaskTunnelState.NOT_NEEDED }

        nodes()[0] = VaskBackendNode("ru", closedPort())
        val blocked = VaskTunnelManager(context)
        blocked.startupEvaluate("unused", 500)
        // Every node failed: the Xray tunnel is tried (libXray stand-in refuses) and traffic stays direct.
        waitUntil { blocked.status.state == VaskTunnelState.FAILED }
        // After the failure, activeNode still names the eu tunnel node that was tried.
        assertEquals(VaskTunnelNodes.eu, blocked.status.activeNode)

        VaskABTestMode.setCurrent(context, VaskABTestMode.FORCE_EU)
        val pinned = VaskTunnelManager(context)
        pinned.startupEvaluate("unused", 500)
        // Checked at once, with no waiting, even though both nodes refuse: with FORCE_EU set, the
        // decision is NOT_NEEDED before startupEvaluate returns.
        assertEquals(VaskTunnelState.NOT_NEEDED, pinned.status.state)
    }
}
