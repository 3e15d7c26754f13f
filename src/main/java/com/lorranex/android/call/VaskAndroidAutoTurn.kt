/*
 * Chooses the ICE servers for a WebRTC call by picking one TURN relay region from the call's ICE
 * config and combining that region's relay servers with every STUN server in the config. select
 * tries sources in a fixed order: an A/B test region, a debug-forced region, a region chosen by
 * the server, TCP connect-time probing, a cached region in SharedPreferences, and finally a
 * fallback region. updateAfterCall uses the call's outcome to rewrite or invalidate the same cache
 * that select reads. lastDiagnostics holds the record from the latest select, and updateAfterCall
 * copies and amends it, so it is meant to run after select for the same call.
 */
package com.lorranex.android.call

import android.content.Context
import android.content.SharedPreferences
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.diagnostics.AndroidWebRTCSnapshot
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale

class VaskAndroidAutoTurn(private val context: Context) {
    /**
     * Stores the persisted relay pick (region, host, write time, success and invalidation flags)
     * under the companion's KEY_* names.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("vask_android_auto_turn", Context.MODE_PRIVATE)
    /**
     * Kept in a separate file, so clearCache leaves the forced debug region in place.
     */
    private val debugPrefs: SharedPreferences =
        context.getSharedPreferences("vask_debug", Context.MODE_PRIVATE)
    /**
     * Always replaced with a whole new object and never changed in place, so a diagnostics() call
     * on another thread sees a complete record.
     */
    @Volatile
    private var lastDiagnostics: VaskAndroidAutoTurnDiagnostics = VaskAndroidAutoTurnDiagnostics()

    fun diagnostics(): VaskAndroidAutoTurnDiagnostics = lastDiagnostics

    /**
     * An empty string means no region is forced; the setter writes asynchronously through apply().
     */
    var debugForcedRegion: String
        get() = debugPrefs.getString(KEY_DEBUG_REGION, "") ?: ""
        set(value) {
            debugPrefs.edit().putString(KEY_DEBUG_REGION, value).apply()
        }

    /**
     * Returns early from the first branch that applies. The RTT and fallback path at the end runs
     * only when no A/B region, forced region or usable server-chosen region exists.
     */
    fun select(config: VaskWebRTCCallIceConfig): VaskAndroidAutoTurnSelection {
        val abMode = VaskABTestMode.current(context)
        // A relay region fixed by the A/B test mode overrides every other selection.
        abMode.relayRegion?.let { predeterminedRegion ->
            val selectedHost = hostForRegion(config, predeterminedRegion)
                ?: knownHosts[predeterminedRegion]
            // If the config carries no TURN server for this region, the result holds only STUN
            // servers, and the diagnostics say so through selectionError.
            val selectedServers = serversForRegion(config, predeterminedRegion)
            val diagnostics = VaskAndroidAutoTurnDiagnostics(
                fallbackRegion = predeterminedRegion,
                selectionSource = "abtest_${abMode.rawValue}",
                selectedRegion = predeterminedRegion,
                selectedHost = selectedHost,
                selectionError = if (selectedServers.isEmpty()) "abtest_relay_region_unavailable" else "none"
            )
            lastDiagnostics = diagnostics
            return VaskAndroidAutoTurnSelection(
                stunServers(config) + selectedServers,
                predeterminedRegion,
                predeterminedRegion,
                selectedHost,
                diagnostics
            )
        }

        // The stored value is compared as it is, without lowercasing, against the normalized
        // region set. "eu" matches an available eu relay, but "EU" or a region with no TURN server
        // in the config is ignored.
        val forcedRegion = debugForcedRegion
            .takeIf { it.isNotEmpty() && availableRelayRegions(config).contains(it) }
        if (forcedRegion != null) {
            val selectedHost = hostForRegion(config, forcedRegion) ?: config.selectedTurnHost
            val diagnostics = VaskAndroidAutoTurnDiagnostics(
                fallbackRegion = forcedRegion,
                selectionSource = "debug_forced",
                selectedRegion = forcedRegion,
                selectedHost = selectedHost
            )
            return VaskAndroidAutoTurnSelection(
                stunServers(config) + serversForRegion(config, forcedRegion),
                forcedRegion,
                forcedRegion,
                selectedHost,
                diagnostics
            )
        }

        val cache = readCache()
        val availableRegions = availableRelayRegions(config)
        // normalizedRegion yields null for names outside knownHosts, so an unrecognized server
        // region skips this branch.
        val configuredRegion = config.relayRegion?.let(::normalizedRegion)
        // The server's region is used only when the config also reports how it was chosen.
        if (
            config.relayRegionSelectionSource != null &&
            configuredRegion != null &&
            availableRegions.contains(configuredRegion)
        ) {
            // The config's explicit host wins over the host derived from the region.
            val selectedHost = config.selectedTurnHost ?: hostForRegion(config, configuredRegion)
            val diagnostics = VaskAndroidAutoTurnDiagnostics(
                selectionSource = "server_auto:${config.relayRegionSelectionSource}",
                selectedRegion = configuredRegion,
                selectedHost = selectedHost
            )
            lastDiagnostics = diagnostics
            return VaskAndroidAutoTurnSelection(
                stunServers(config) + serversForRegion(config, configuredRegion),
                configuredRegion,
                configuredRegion,
                selectedHost,
                diagnostics
            )
        }
        // "us" is used when it has relays. Otherwise the config's preferred or current region is
        // taken as given, and then the first available region.
        val fallbackRegion =
            if (availableRegions.contains(VaskAndroidAutoTurn.fallbackRegion)) {
                VaskAndroidAutoTurn.fallbackRegion
            } else {
                config.preferredRelayRegion ?: config.relayRegion ?: availableRegions.firstOrNull()
            }
        val fallbackHost =
            fallbackRegion?.let { hostForRegion(config, it) } ?: config.selectedTurnHost
        val cachedRegion = cache.region
        val cachedHost = cache.host
        // All conditions must hold. The host check rejects a cached host that no longer matches
        // what the config gives for that region, for example after a relay's host name changes.
        val validCache =
            cache.present &&
                cache.fresh &&
                cache.lastSucceeded &&
                !cache.invalidated &&
                cachedRegion != null &&
                availableRegions.contains(cachedRegion) &&
                cachedHost != null &&
                hostForRegion(config, cachedRegion) == cachedHost

        // RTT probing is only worth it when there is more than one region to choose from.
        val rttSelection =
            if (availableRegions.size > 1) selectByRtt(config, availableRegions) else null
        // A successful probe outranks even a valid cache. The fallback labels record why the cache
        // was not used.
        val selectionSource = when {
            rttSelection != null -> "rtt_probe"
            validCache -> "valid_cache"
            !cache.present -> "fallback_no_cache"
            cache.invalidated -> "fallback_cache_invalidated"
            else -> "fallback_invalid_or_expired_cache"
        }
        // Only true when the cache alone decided the region; maybeInvalidateFailedCachedSelection
        // depends on this flag.
        val usedCache = rttSelection == null && validCache
        val selectedRegion = when {
            rttSelection != null -> rttSelection.first
            validCache -> cachedRegion
            else -> fallbackRegion
        }
        val selectedHost = when {
            rttSelection != null -> rttSelection.second
            validCache -> cachedHost
            else -> fallbackHost
        }
        // Only the us and eu probe times are reported; the time for any other region is dropped
        // here.
        val usRtt = rttSelection?.third
        val euRtt = rttSelection?.fourth

        val diagnostics = VaskAndroidAutoTurnDiagnostics(
            enabled = enabled,
            useCache = useCache,
            cachePresent = cache.present,
            cacheValid = validCache,
            cacheRegion = cachedRegion,
            fallbackRegion = fallbackRegion ?: VaskAndroidAutoTurn.fallbackRegion,
            selectionSource = selectionSource,
            selectedRegion = selectedRegion,
            selectedHost = selectedHost,
            usedCache = usedCache,
            selectionError =
                if (selectedRegion != null && selectedHost != null) "none"
                else "relay_region_unavailable",
            rttUsMs = usRtt,
            rttEuMs = euRtt
        )
        lastDiagnostics = diagnostics

        // When the selected region is null or has no TURN servers, the config's full server list
        // is passed through unchanged.
        val selectedServers = selectedRegion?.let { serversForRegion(config, it) } ?: emptyList()
        val servers =
            if (selectedServers.isNotEmpty()) stunServers(config) + selectedServers
            else config.iceServers

        return VaskAndroidAutoTurnSelection(
            servers,
            selectedRegion,
            selectedRegion,
            selectedHost,
            diagnostics
        )
    }

    /**
     * Writes the cache only for a relayed call that connected; every other outcome may invalidate
     * a cache-based pick.
     */
    fun updateAfterCall(snapshot: AndroidWebRTCSnapshot) {
        // An unknown or missing region returns at once, so invalidation is skipped as well.
        val region = snapshot.relayRegion?.let(::normalizedRegion) ?: return
        // A blank host reported by the snapshot is replaced by the known host for the region.
        val host = snapshot.selectedTurnHost?.takeIf { it.isNotBlank() } ?: knownHosts[region] ?: return

        // Success needs both connection states up and a relay candidate over UDP or TCP; a direct
        // (host or srflx) connection does not update the cache.
        if (
            snapshot.peerConnectionState == "connected" &&
            (
                snapshot.iceConnectionState == "connected" ||
                    snapshot.iceConnectionState == "completed"
                ) &&
            snapshot.selectedCandidateType == "relay" &&
            snapshot.selectedCandidateProtocol in setOf("udp", "tcp")
        ) {
            // Restarts the TTL clock and clears any earlier invalidation.
            prefs.edit()
                .putString(VaskAndroidAutoTurn.KEY_REGION, region)
                .putString(VaskAndroidAutoTurn.KEY_HOST, host)
                .putLong(VaskAndroidAutoTurn.KEY_UPDATED_AT, System.currentTimeMillis())
                .putBoolean(VaskAndroidAutoTurn.KEY_LAST_SUCCEEDED, true)
                .putBoolean(VaskAndroidAutoTurn.KEY_INVALIDATED, false)
                .putString(VaskAndroidAutoTurn.KEY_INVALIDATION_REASON, "none")
                .apply()
            // Fields not listed here keep their values from the last select.
            lastDiagnostics =
                lastDiagnostics.copy(
                    cachePresent = true,
                    cacheValid = true,
                    cacheRegion = region,
                    selectedRegion = region,
                    selectedHost = host,
                    cacheUpdated = true,
                    cacheInvalidated = false,
                    selectionError = "none"
                )
            return
        }

        maybeInvalidateFailedCachedSelection(snapshot)
    }

    /**
     * Acts only when the last select took its region from a valid cache, not from probing or a
     * fallback.
     */
    private fun maybeInvalidateFailedCachedSelection(snapshot: AndroidWebRTCSnapshot) {
        if (!lastDiagnostics.usedCache || lastDiagnostics.selectionSource != "valid_cache") return
        // Returns early when the call looks healthy. For example, peer "connecting", ICE
        // "checking", a chosen candidate and no error keep the cache as it is.
        if (
            snapshot.peerConnectionState !in setOf("new", "failed") &&
            snapshot.iceConnectionState !in setOf("new", "failed") &&
            snapshot.selectedCandidateType != null &&
            snapshot.lastError == null
        ) return

        // Region and host stay stored, but the flags make readCache treat the entry as unusable,
        // so the next select reports "fallback_cache_invalidated" unless probing picks a region.
        prefs.edit()
            .putBoolean(VaskAndroidAutoTurn.KEY_LAST_SUCCEEDED, false)
            .putBoolean(VaskAndroidAutoTurn.KEY_INVALIDATED, true)
            .putString(VaskAndroidAutoTurn.KEY_INVALIDATION_REASON, "cached_selection_call_failed")
            .apply()
        lastDiagnostics =
            lastDiagnostics.copy(cacheValid = false, cacheInvalidated = true)
    }

    /**
     * Also resets diagnostics, so a later updateAfterCall failure will not invalidate anything
     * until select has run again.
     */
    fun clearCache() {
        prefs.edit().clear().apply()
        lastDiagnostics = VaskAndroidAutoTurnDiagnostics()
    }

    /**
     * A stored region outside knownHosts reads back as null. present is true if any of the three
     * values was ever written. fresh requires a write within cacheTtlMs, so an entry written 31
     * minutes ago is stale.
     */
    private fun readCache(): CacheSnapshot {
        val region = prefs.getString(VaskAndroidAutoTurn.KEY_REGION, null)?.let(::normalizedRegion)
        val host = prefs.getString(VaskAndroidAutoTurn.KEY_HOST, null)
        val updatedAt = prefs.getLong(VaskAndroidAutoTurn.KEY_UPDATED_AT, 0L)
        return CacheSnapshot(
            present = region != null || host != null || updatedAt > 0,
            fresh =
                updatedAt > 0 &&
                    System.currentTimeMillis() - updatedAt <= VaskAndroidAutoTurn.cacheTtlMs,
            region = region,
            host = host,
            lastSucceeded = prefs.getBoolean(VaskAndroidAutoTurn.KEY_LAST_SUCCEEDED, false),
            invalidated = prefs.getBoolean(VaskAndroidAutoTurn.KEY_INVALIDATED, false)
        )
    }

    /**
     * Collects normalized region tags of servers that have at least one turn: or turns: URL; toSet
     * drops duplicates.
     */
    private fun availableRelayRegions(config: VaskWebRTCCallIceConfig): Set<String> =
        config.iceServers
            .mapNotNull { server ->
                val region = server.region?.let(::normalizedRegion) ?: return@mapNotNull null
                region.takeIf {
                    server.urls.any { url ->
                        url.startsWith("turn:", ignoreCase = true) || url.startsWith("turns:", ignoreCase = true)
                    }
                }
            }
            .toSet()

    /**
     * Probes each region one after another with up to 2.5 s each, blocking the caller. The fastest
     * region is saved to the cache as succeeded before any call has used it.
     */
    private fun selectByRtt(
        config: VaskWebRTCCallIceConfig,
        regions: Set<String>
    ): Quadruple? {
        // Regions with no host, or whose probe failed, are left out of the ranking.
        val probes = regions.mapNotNull { region ->
            val host = hostForRegion(config, region) ?: knownHosts[region] ?: return@mapNotNull null
            val rtt = probeRtt(host) ?: return@mapNotNull null
            Triple(region, host, rtt)
        }.sortedBy { it.third }
        // If every probe fails, null is returned and the cache is not touched.
        val selected = probes.firstOrNull() ?: return null
        prefs.edit()
            .putString(VaskAndroidAutoTurn.KEY_REGION, selected.first)
            .putString(VaskAndroidAutoTurn.KEY_HOST, selected.second)
            .putLong(VaskAndroidAutoTurn.KEY_UPDATED_AT, System.currentTimeMillis())
            .putBoolean(VaskAndroidAutoTurn.KEY_LAST_SUCCEEDED, true)
            .putBoolean(VaskAndroidAutoTurn.KEY_INVALIDATED, false)
            .putString(VaskAndroidAutoTurn.KEY_INVALIDATION_REASON, "none")
            .apply()
        val usRtt = probes.firstOrNull { it.first == "us" }?.third
        val euRtt = probes.firstOrNull { it.first == "eu" }?.third
        return Quadruple(selected.first, selected.second, usRtt, euRtt)
    }

    /**
     * Probes all known hosts whatever the config says; unreachable hosts map to null.
     */
    fun probeKnownHostsRtt(): Map<String, Long?> =
        knownHosts.mapValues { (_, host) -> probeRtt(host) }

    /**
     * Measures the TCP connect time in milliseconds to the default STUN/TURN port 3478 with a
     * 2,500 ms timeout. Any exception, such as a DNS failure or timeout, gives null.
     */
    private fun probeRtt(host: String, port: Int = 3478): Long? {
        return try {
            val start = System.currentTimeMillis()
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), 2_500)
            val elapsed = System.currentTimeMillis() - start
            socket.close()
            elapsed
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A server listing both stun: and turn: URLs matches here as well as in serversForRegion.
     */
    private fun stunServers(config: VaskWebRTCCallIceConfig): List<VaskWebRTCIceServer> =
        config.iceServers.filter { it.urls.any { url -> url.startsWith("stun:", ignoreCase = true) } }

    /**
     * Accepts both turn: and turns: URLs, and regions are compared after normalizing.
     */
    private fun serversForRegion(
        config: VaskWebRTCCallIceConfig,
        region: String
    ): List<VaskWebRTCIceServer> =
        config.iceServers.filter { server ->
            server.region?.let(::normalizedRegion) == region &&
                server.urls.any {
                    it.startsWith("turn:", ignoreCase = true) || it.startsWith("turns:", ignoreCase = true)
                }
        }

    /**
     * Takes the first server tagged with the region, whatever its URL scheme. A missing server or
     * a null host falls back to the known host.
     */
    private fun hostForRegion(config: VaskWebRTCCallIceConfig, region: String): String? =
        config.iceServers.firstOrNull { it.region?.let(::normalizedRegion) == region }?.host
            ?: knownHosts[region]

    /**
     * Locale.US keeps lowercasing stable across device locales. "EU" becomes "eu", and a name
     * outside knownHosts becomes null.
     */
    private fun normalizedRegion(region: String): String? =
        region
            .lowercase(Locale.US)
            .takeIf { it in knownHosts.keys }

    /**
     * Raw values read from prefs; select decides from them whether the cache is valid.
     */
    private data class CacheSnapshot(
        val present: Boolean,
        val fresh: Boolean,
        val region: String?,
        val host: String?,
        val lastSucceeded: Boolean,
        val invalidated: Boolean
    )

    /**
     * Holds the chosen region, its host, and the us and eu probe times in milliseconds, which are
     * null when not probed or unreachable.
     */
    private data class Quadruple(
        val first: String,
        val second: String,
        val third: Long?,
        val fourth: Long?
    )

    companion object {
        /**
         * Keys inside the vask_android_auto_turn prefs file.
         */
        private const val KEY_REGION = "region"
        private const val KEY_HOST = "host"
        private const val KEY_UPDATED_AT = "updatedAt"
        private const val KEY_LAST_SUCCEEDED = "lastSucceeded"
        private const val KEY_INVALIDATED = "invalidated"
        private const val KEY_INVALIDATION_REASON = "invalidationReason"
        /**
         * Key inside the vask_debug prefs file.
         */
        private const val KEY_DEBUG_REGION = "forcedTurnRegion"

        const val enabled = true
        const val useCache = true
        /**
         * 30 min × 60 s × 1,000 ms = 1,800,000 ms.
         */
        private const val cacheTtlMs = 30 * 60 * 1_000L
        const val fallbackRegion = "us"
        /**
         * Its keys are the only region names normalizedRegion accepts, and its values are the host
         * fallbacks used across selection and probing.
         */
        val knownHosts = mapOf(
            "ru" to "turn-ru.relay.example",
            "us" to "turn-us.relay.example",
            "eu" to "turn-eu.relay.example"
        )
    }
}
