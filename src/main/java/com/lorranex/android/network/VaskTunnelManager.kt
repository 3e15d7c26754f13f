/*
 * Decides whether a local Xray VLESS+Reality SOCKS5 proxy must run, and drives its lifecycle
 * through LibXray's JSON invoke interface. There are two ways in. evaluate maps a chosen region to
 * a node. startupEvaluate probes the normal nodes on a background thread and posts its verdict to
 * the main thread; network callbacks and onAppForeground call it again. start bumps a generation
 * counter and posts the native launch, so a later stop or start cancels a launch that is still
 * pending. Every state change passes through updateStatus, which stores the status and then
 * notifies onStatusChanged.
 */
package com.lorranex.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lorranex.android.VaskABTestMode
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import libXray.LibXray
import org.json.JSONObject

/**
 * Pure Kotlin tunnel manager using Xray-core via LibXray.
 *
 * On startup (background thread):
 * 1. Probes the normal nodes — if any is healthy, no tunnel needed.
 * 2. If all of them fail — starts Xray VLESS+Reality tunnel.
 * 3. Network callback re-evaluates on connectivity changes.
 *
 * On server selection:
 * 1. Region without a tunnel node → no tunnel.
 * 2. Region with a tunnel node → Xray VLESS+Reality tunnel on localhost:1080.
 */
class VaskTunnelManager(private val appContext: Context) {

    companion object {
        private const val TAG = "VaskTunnel"
        const val SOCKS5_HOST = "127.0.0.1"
        const val SOCKS5_PORT = 1080
    }

    /**
     * Main-looper handler: posted launches, startup verdicts and network callbacks all run here,
     * one after another in post order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held atomically so status can be read from any thread, including the probe thread.
     */
    private val statusRef = AtomicReference(VaskTunnelStatus())
    private var activeNode: VaskTunnelNode? = null
    /**
     * Incremented by every start and by every stop that finds an active node. A posted launch runs
     * only if the counter still equals the value it captured. Example: start(A) posts with 1, then
     * stop() raises the counter to 2 before the post runs, so the launch is skipped.
     */
    private var startGeneration = 0

    val status: VaskTunnelStatus get() = statusRef.get()
    /**
     * Invoked synchronously on whichever thread calls updateStatus, after the new status has been
     * stored.
     */
    var onStatusChanged: ((VaskTunnelStatus) -> Unit)? = null

    // ── Public API ──

    /**
     * Evaluate and potentially start/stop the tunnel based on the selected server.
     * Called when user picks a server region.
     */
    fun evaluate(selectedTurnRegion: String?) {
        val node = VaskTunnelNodes.forTurnRegion(selectedTurnRegion)

        // A region without a tunnel node gets NOT_NEEDED whether or not a tunnel was running;
        // stop() does nothing if none was.
        if (node == null) {
            Log.d(TAG, "Tunnel NOT needed for region=$selectedTurnRegion")
            stop()
            updateStatus(VaskTunnelStatus(state = VaskTunnelState.NOT_NEEDED))
            return
        }

        // Node equality is data-class equality, so a node with identical fields counts as the same
        // node and is not restarted.
        if (activeNode == node && status.isActive) {
            Log.d(TAG, "Tunnel already active for region=${node.region}, no-op")
            return
        }

        Log.i(TAG, "Starting tunnel for region=${node.region}, server=${node.server}:${node.port}")
        start(node)
    }

    // ── Startup evaluation ──

    private var lastEvaluateStartedAtMs = 0L
    private var lastApiBaseUrl: String? = null

    /**
     * Called on app startup. Probes the normal nodes first; if all fail — starts VLESS.
     * Probing runs on its own background thread; results are applied on the main thread.
     */
    fun startupEvaluate(apiBaseUrl: String, directTimeoutMs: Int = 2000) {
        // A/B test: if disableXray, skip everything — force transparent
        if (
            VaskABTestMode.current(appContext).disableXray
        ) {
            // The A/B check comes before the throttle, so it takes effect on every call.
            Log.i(TAG, "A/B test active — Xray disabled, forcing direct transport")
            stop()
            updateStatus(VaskTunnelStatus(state = VaskTunnelState.NOT_NEEDED))
            return
        }
        val now = System.currentTimeMillis()
        // Calls within 5,000 ms of the last accepted call return silently. Example: accepted at
        // 10,000 ms, a call at 14,999 is dropped and one at 15,000 proceeds. The timestamp is
        // taken before probing, so probe time counts toward the window.
        if (now - lastEvaluateStartedAtMs < 5_000) {
            Log.d(TAG, "Startup evaluate skipped — too soon since last attempt")
            return
        }
        lastEvaluateStartedAtMs = now
        // Kept so network callbacks and onAppForeground can re-run this evaluation.
        lastApiBaseUrl = apiBaseUrl

        // The fallback is always the eu node, whatever region is currently selected.
        val eu = VaskTunnelNodes.eu

        // Background: probe ALL normal nodes — Xray is last resort
        Thread {
            Log.d(TAG, "Startup evaluate: probing normal nodes (Xray = last resort)...")

            // Blocking probe, which is why it runs off the main thread; an empty result means no
            // node answered within directTimeoutMs.
            val healthyNodes = VaskNodeSelector.selectFastestNode(appContext, directTimeoutMs)
            // The verdict is posted back to the main thread, so start/stop never race with other
            // transitions posted on the handler.
            handler.post {
                if (healthyNodes.isNotEmpty()) {
                    Log.i(TAG, "Startup evaluate: node ${healthyNodes.first()} healthy — no tunnel needed")
                    stop()
                    updateStatus(VaskTunnelStatus(state = VaskTunnelState.NOT_NEEDED))
                } else {
                    Log.w(TAG, "Startup evaluate: ALL normal nodes failed — starting Xray (last resort)")
                    start(eu)
                }
            }
        }.start()
    }

    /**
     * Register a callback for network changes (WiFi↔Cellular, etc).
     * Re-evaluates tunnel necessity on each connectivity change (debounced by class).
     */
    private var registeredNetworkCallback = false

    fun registerNetworkCallback(apiBaseUrl: String) {
        // Registers at most once per instance. The flag is set only after registration, so a
        // missing ConnectivityManager lets a later call try again.
        if (registeredNetworkCallback) return
        lastApiBaseUrl = apiBaseUrl
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return

        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build(),
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "Network available — re-evaluating tunnel")
                    // Bursts of availability and capability events from a single change are
                    // absorbed by startupEvaluate's 5-second throttle.
                    lastApiBaseUrl?.let { startupEvaluate(it) }
                }
                override fun onLost(network: Network) {
                    Log.d(TAG, "Network lost")
                }
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities,
                ) {
                    Log.d(TAG, "Network capabilities changed — re-evaluating tunnel")
                    // Capability updates can fire repeatedly for one network; the throttle limits
                    // them to one probe per 5 seconds.
                    lastApiBaseUrl?.let { startupEvaluate(it) }
                }
            },
            handler,
        )
        registeredNetworkCallback = true
        Log.i(TAG, "Registered network callback for connectivity changes")
    }

    /** Call when app returns to foreground — re-evaluates tunnel necessity */
    fun onAppForeground() {
        // Does nothing until startupEvaluate or registerNetworkCallback has stored a base URL.
        lastApiBaseUrl?.let { startupEvaluate(it) }
    }

    /**
     * Returns true only for a 2xx response from <base>/health, with trailing slashes trimmed
     * first. Any exception, including a timeout on connect or read (both set to timeoutMs), yields
     * false.
     */
    private fun tryDirectHealthCheck(apiBaseUrl: String, timeoutMs: Int): Boolean {
        return try {
            val url = URL(apiBaseUrl.trimEnd('/') + "/health")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "VaskTunnelHealthCheck/1.0")
            val responseCode = conn.responseCode
            conn.disconnect()
            responseCode in 200..299
        } catch (e: Exception) {
            Log.d(TAG, "Direct health check failed: ${e.message}")
            false
        }
    }

    // ── Internal ──

    fun start(node: VaskTunnelNode) {
        if (activeNode == node && status.isActive) return

        // stop() bumps the generation and halts the old native instance, invalidating any launch
        // still queued for a previous node.
        stop() // stop any old instance first

        activeNode = node
        // The captured value lets the posted block detect whether a later start or stop superseded
        // it.
        val generation = ++startGeneration
        // STARTING is published immediately; ACTIVE or FAILED follows only once the posted launch
        // runs.
        updateStatus(VaskTunnelStatus(state = VaskTunnelState.STARTING, activeNode = node))

        handler.post {
            if (generation != startGeneration) return@post
            val ok = startXrayNative(node)
            if (ok) {
                updateStatus(VaskTunnelStatus(
                    state = VaskTunnelState.ACTIVE,
                    activeNode = node,
                    startedAtMs = System.currentTimeMillis(),
                ))
                Log.i(TAG, "Tunnel ACTIVE: SOCKS5 on $SOCKS5_HOST:$SOCKS5_PORT (${node.region})")
            } else {
                // Clearing activeNode makes a later start retry and a later stop a no-op. The
                // FAILED status still carries the node, and its message is the same whatever the
                // cause.
                activeNode = null
                updateStatus(VaskTunnelStatus(
                    state = VaskTunnelState.FAILED,
                    activeNode = node,
                    errorMessage = "Xray native library not available",
                ))
                Log.w(TAG, "Tunnel FAILED: Xray native lib not available (fallback: direct)")
            }
        }
    }

    fun stop() {
        // With no active node, stop changes nothing: no status update and no generation bump.
        if (activeNode == null) return
        Log.d(TAG, "Stopping tunnel")
        startGeneration++
        stopXrayNative()
        activeNode = null
        updateStatus(VaskTunnelStatus(state = VaskTunnelState.IDLE))
    }

    private fun updateStatus(s: VaskTunnelStatus) {
        // Stored before notifying, so a listener that reads status sees the new value.
        statusRef.set(s)
        onStatusChanged?.invoke(s)
    }

    private fun startXrayNative(node: VaskTunnelNode): Boolean {
        val configJson = buildXrayClientConfig(node)
        Log.i(TAG, "Xray config: ${configJson.length} bytes, node=${node.server}:${node.port}")

        return try {
            // The config travels as a string value inside the payload object, so JSONObject
            // escapes it as one field.
            val request = JSONObject().apply {
                put("apiVersion", 1)
                put("method", "runXrayFromJson")
                put("payload", JSONObject().apply {
                    put("configJSON", configJson)
                })
            }.toString()

            val response = LibXray.invoke(request)
            val json = JSONObject(response)
            // A response without "success" counts as failure; an unparseable response throws and
            // is caught below as false.
            val ok = json.optBoolean("success", false)
            if (ok) {
                Log.i(TAG, "Xray started successfully (${node.region})")
            } else {
                val error = json.optString("error", "unknown")
                Log.e(TAG, "Xray start failed: $error")
            }
            ok
        } catch (e: Exception) {
            Log.e(TAG, "Xray start error: ${e.message}", e)
            false
        }
    }

    private fun stopXrayNative() {
        try {
            val request = JSONObject().apply {
                put("apiVersion", 1)
                put("method", "stopXray")
                put("payload", JSONObject())
            }.toString()
            // The response is ignored and errors are only logged, so stop() always goes on to
            // clear local state.
            LibXray.invoke(request)
            Log.d(TAG, "Xray stopped")
        } catch (e: Exception) {
            Log.w(TAG, "Xray stop error: ${e.message}")
        }
    }

    /**
     * Build Xray client config: VLESS + Reality → SOCKS5 on localhost:1080
     */
    internal fun buildXrayClientConfig(node: VaskTunnelNode): String = """
        {
          "log": { "loglevel": "debug" },
          "dns": {
            "servers": ["1.1.1.1", "8.8.8.8"]
          },
          "inbounds": [{
            "port": $SOCKS5_PORT,
            "listen": "$SOCKS5_HOST",
            "protocol": "socks",
            "tag": "socks-in",
            "settings": {
              "auth": "noauth",
              "udp": true,
              "ip": "$SOCKS5_HOST"
            }
          }],
          "outbounds": [{
            "protocol": "vless",
            "tag": "vless-out",
            "settings": {
              "vnext": [{
                "address": "${node.server}",
                "port": ${node.port},
                "users": [{
                  "id": "${node.uuid}",
                  "flow": "${node.flow}",
                  "encryption": "none"
                }]
              }]
            },
            "streamSettings": {
              "network": "tcp",
              "security": "reality",
              "realitySettings": {
                "serverName": "${node.serverName}",
                "publicKey": "${node.publicKey}",
                "shortId": "${node.shortId}",
                "fingerprint": "chrome"
              }
            }
          }],
          "routing": {
            "rules": [
              { "type": "field", "inboundTag": ["socks-in"], "outboundTag": "vless-out" }
            ]
          }
        }
        """.trimIndent().also {
        // Runs after trimIndent and logs only the server and port. The config routes every
        // connection on the socks-in inbound to the single vless-out outbound.
        Log.d(TAG, "Xray client config built for ${node.server}:${node.port}")
    }
}
