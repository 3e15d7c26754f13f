/*
 * Decides which backend base URL the app uses. currentApiBase resolves an A/B pin first, then the
 * choice saved in shared preferences, then the primary base. selectFastestNode probes each
 * production node's /health on its own thread, waits on a latch, sorts reachable nodes by latency
 * and saves the fastest, so later currentApiBase calls return it. It blocks the calling thread.
 */
package com.lorranex.android.network

import android.content.Context
import android.util.Log

import com.lorranex.android.VaskABTestMode

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Selects the fastest healthy production node via /health probe.
 */
object VaskNodeSelector {
    private const val TAG = "VaskNodeSelector"
    private const val SELECTED_KEY = "vask.node.selectedApiBase"
    private const val PREFS = "vask-local-settings"

    const val PRIMARY_API_BASE = "https://api.node.example"

    val productionNodes = listOf(
        VaskBackendNode("ru", "https://api-ru.node.example"),
        VaskBackendNode("eu", "https://api.node.example"),
    )

    fun currentApiBase(context: Context): String {
        // A/B test override takes precedence
        val abPin = VaskABTestMode.current(context).apiBase
        if (abPin != null) return abPin
        // A blank saved value counts as absent, falling back to the primary base.
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(SELECTED_KEY, null)
            ?.takeIf { it.isNotBlank() }
        return saved ?: PRIMARY_API_BASE
    }

    private fun setCurrent(context: Context, apiBase: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(SELECTED_KEY, apiBase)
            .apply()
    }

    /**
     * Probe all nodes in parallel and return reachable ones sorted by latency.
     * Call from background thread. Selects the fastest node automatically.
     */
    fun selectFastestNode(context: Context, timeoutMs: Int = 2500): List<String> {
        // If A/B test is active, skip probing — use the pinned node
        val abPin = VaskABTestMode.current(context).apiBase
        // With a pin, returns one entry and saves nothing.
        if (abPin != null) {
            Log.i(TAG, "A/B test active — node selection disabled, pinned=$abPin")
            return listOf(abPin)
        }

        // Probe threads write at the same time; only successful probes add an entry.
        val results = ConcurrentHashMap<String, Long>()
        val latch = CountDownLatch(productionNodes.size)
        productionNodes.forEach { node ->
            Thread {
                try {
                    val latency = probe(node.apiBase, timeoutMs)
                    if (latency != null) results[node.apiBase] = latency
                } finally {
                    // Counting down in finally lets the latch reach zero even if a probe throws.
                    latch.countDown()
                }
            }.start()
        }
        try {
            // Waits at most timeoutMs plus one second, 3500 ms by default; threads still running
            // are not awaited.
            latch.await(timeoutMs + 1_000L, TimeUnit.MILLISECONDS)
        } catch (error: InterruptedException) {
            Log.d(TAG, "Node probe interrupted: ${error.message}")
        }
        // For example ru at 120 ms and eu at 80 ms give the eu base first, and it is saved.
        val sorted = results.entries.sortedBy { it.value }.map { it.key }
        if (sorted.isNotEmpty()) {
            val fastest = sorted.first()
            setCurrent(context, fastest)
            Log.i(TAG, "Selected fastest node: $fastest (${results[fastest]}ms)")
        } else {
            // Nothing is saved, so the previous selection stays; an empty list is returned.
            Log.w(TAG, "No healthy nodes found during probe")
        }
        return sorted
    }

    private fun probe(apiBase: String, timeoutMs: Int): Long? {
        return try {
            // Trailing slashes are trimmed so a base ending in / still yields a single /health
            // path.
            val url = URL(apiBase.trimEnd('/') + "/health")
            val start = System.currentTimeMillis()
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                setRequestProperty("User-Agent", "VaskNodeSelector/1.0")
            }
            val code = conn.responseCode
            try {
                // For error statuses the input stream throws, and that is ignored.
                conn.inputStream?.close()
            } catch (_: Exception) {
            }
            conn.disconnect()
            // Only 2xx counts; a 503 returns null and leaves the node out.
            if (code in 200..299) System.currentTimeMillis() - start else null
        } catch (e: Exception) {
            Log.d(TAG, "Probe failed for $apiBase: ${e.message}")
            null
        }
    }
}
