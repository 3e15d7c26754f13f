/*
 * Tests VaskAndroidAutoTurn.select and updateAfterCall against a VaskWebRTCCallIceConfig made of
 * one STUN server and TURN servers tagged with a region and a host. Each test checks which source
 * decided the region, as diagnostics.selectionSource reports it: an RTT probe, the server's own
 * choice, a cache or a fallback. The cache outlives a single VaskAndroidAutoTurn, because a new
 * instance on the same context reads it.
 */
package com.lorranex.android.call

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.diagnostics.AndroidWebRTCSnapshot
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.outside.randomLoopbackHost

/**
 * Auto-TURN selection: RTT probing across regions (a TCP connect to port 3478 of each region's
 * host, here loopback addresses), the server's own choice, and the cache a relayed call leaves.
 */
@RunWith(RobolectricTestRunner::class)
class VaskAndroidAutoTurnTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The STUN server stays in every selection; only the TURN servers are filtered down to the
     * chosen region.
     */
    private val stun = VaskWebRTCIceServer(listOf("stun:stun.relay.example:3478"))

    /**
     * The host given here is the one select probes and reports as selectedTurnHost.
     */
    private fun turn(region: String, host: String) =
        VaskWebRTCIceServer(listOf("turn:$host:3478?transport=udp"), "u", "p", region = region, host = host)

    @Test
    fun theRegionThatAnswersTheProbeIsChosenAndCached() {
        // eu answers on port 3478 of a loopback address; us refuses the connection and drops out. The
        // addresses are this run's own, so that runs beside it hold others.
        val (euHost, usHost) = List(2) { randomLoopbackHost() }
        // Binding a listening socket is enough for a TCP connect to succeed, even without accept;
        // use closes the socket before the cached run.
        ServerSocket().use { eu ->
            eu.bind(InetSocketAddress(InetAddress.getByName(euHost), 3478))
            val config = VaskWebRTCCallIceConfig(listOf(stun, turn("us", usHost), turn("EU", euHost)))
            val selection = VaskAndroidAutoTurn(context).select(config)

            // The TURN server's region was "EU", yet the region reported is "eu".
            assertEquals("eu", selection.relayRegion)
            assertEquals(euHost, selection.selectedTurnHost)
            assertEquals(listOf(stun, config.iceServers[2]), selection.iceServers)
            assertEquals("rtt_probe", selection.diagnostics.selectionSource)
            assertNotNull(selection.diagnostics.rttEuMs)
            // The region whose connect was refused gets no round-trip time.
            assertNull(selection.diagnostics.rttUsMs)
        }
        // Nothing answers now: the probe's cache entry decides.
        val config = VaskWebRTCCallIceConfig(listOf(stun, turn("us", usHost), turn("eu", euHost)))
        // A new instance, with nothing listening any more, still picks eu, so the probe's result
        // was kept beyond the first object.
        val cached = VaskAndroidAutoTurn(context).select(config)
        assertEquals("valid_cache", cached.diagnostics.selectionSource)
        assertEquals("eu", cached.relayRegion)
    }

    @Test
    fun theServersChoiceWinsAndAnUnknownRegionIsIgnored() {
        val config = VaskWebRTCCallIceConfig(
            listOf(stun, turn("eu", "127.0.0.4"), turn("mars", "127.0.0.5")),
            relayRegion = "EU",
            relayRegionSelectionSource = "geoip",
        )
        val selection = VaskAndroidAutoTurn(context).select(config)
        // The source joins server_auto with the server's reason. The server's "EU" picks the eu
        // TURN server, and the mars server is dropped.
        assertEquals("server_auto:geoip", selection.diagnostics.selectionSource)
        assertEquals("eu", selection.relayRegion)
        assertEquals(listOf(stun, config.iceServers[1]), selection.iceServers)

        // Without the server's reason, a single region is the fallback; no probe is made.
        val fallback = VaskAndroidAutoTurn(context).select(config.copy(relayRegionSelectionSource = null))
        // With the reason null, the result is not reported as the server's choice; the region
        // comes back as given, still "EU", and no cache exists yet.
        assertEquals("fallback_no_cache", fallback.diagnostics.selectionSource)
        assertEquals("EU", fallback.relayRegion)
    }

    @Test
    fun aFailedCallOnACachedRelayInvalidatesTheCache() {
        val config = VaskWebRTCCallIceConfig(listOf(stun, turn("us", "127.0.0.3"), turn("eu", "127.0.0.6")))
        val autoTurn = VaskAndroidAutoTurn(context)
        // A relayed call that connected, with its region and host, writes the cache that the next
        // select reads.
        autoTurn.updateAfterCall(
            AndroidWebRTCSnapshot(
                peerConnectionState = "connected", iceConnectionState = "completed",
                selectedCandidateType = "relay", selectedCandidateProtocol = "udp",
                relayRegion = "EU", selectedTurnHost = "127.0.0.6",
            ),
        )
        assertEquals("valid_cache", autoTurn.select(config).diagnostics.selectionSource)
        assertEquals("eu", autoTurn.diagnostics().selectedRegion)

        // A failed peer connection on the cached region and host invalidates the entry, and the
        // next select falls back to the other region, us.
        autoTurn.updateAfterCall(AndroidWebRTCSnapshot(peerConnectionState = "failed", relayRegion = "eu", selectedTurnHost = "127.0.0.6"))
        val next = autoTurn.select(config)
        assertEquals("fallback_cache_invalidated", next.diagnostics.selectionSource)
        assertEquals("us", next.relayRegion)
    }
}
