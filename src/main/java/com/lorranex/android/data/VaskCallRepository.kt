/*
 * Wraps the backend's call, ICE-configuration, signalling, translator and voice-profile routes,
 * and turns their JSON replies into call models, ICE settings and translator provider lists. Every
 * request goes through the backend client with the caller's token, so the repository keeps no
 * session state of its own. Signals are the one exception: if realtimeProvider yields a connected
 * client, they go over the WebSocket, and the HTTP route is only a fallback. The call-lifecycle
 * methods read the reply's "call" object with getJSONObject, so a reply without that object throws
 * a JSONException instead of returning null.
 */
package com.lorranex.android.data

import android.util.Log
import com.lorranex.android.call.TranslatorProviderInfo
import com.lorranex.android.call.VaskWebRTCCallIceConfig
import com.lorranex.android.call.VaskWebRTCSignalPayload
import com.lorranex.android.network.VaskBackendClient
import com.lorranex.android.network.VaskRealtimeClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless apart from realtimeProvider, which can be assigned at any time and is read again on
 * every signal send.
 */
class VaskCallRepository(
    private val backendClient: VaskBackendClient
) {
    // Returns the shared realtime client instance so we can send WS signals.
    var realtimeProvider: (() -> VaskRealtimeClient?)? = null

    /**
     * A missing "items" array gives an empty list. Sorting runs before truncation, so 30 calls
     * with maxItems 10 yield the 10 newest. A negative maxItems makes take throw
     * IllegalArgumentException.
     */
    fun fetchCalls(token: String, maxItems: Int): List<VaskVoiceCall> {
        val json = backendClient.authenticatedJson(
            path = "calls",
            method = "GET",
            token = token
        )
        val items = json.optJSONArray("items") ?: JSONArray()
        return items.toVoiceCalls()
            .sortedByDescending { call -> call.createdAt }
            .take(maxItems)
    }

    /**
     * Any mediaType other than exactly "video", including "Video", is sent as "audio".
     */
    fun startCall(token: String, contactId: String, mediaType: String): VaskVoiceCall? {
        val json = backendClient.authenticatedJson(
            path = "calls",
            method = "POST",
            token = token,
            body = JSONObject()
                .put("contactId", contactId)
                .put("mediaType", if (mediaType == "video") "video" else "audio")
        ).getJSONObject("call")
        return json.toVoiceCallOrNull()
    }

    /**
     * Accept, decline and end each post an empty body to their own route and map the returned
     * "call" object in the same way.
     */
    fun acceptCall(token: String, callId: String): VaskVoiceCall? {
        val json = backendClient.authenticatedJson(
            path = "calls/$callId/accept",
            method = "POST",
            token = token,
            body = JSONObject()
        ).getJSONObject("call")
        return json.toVoiceCallOrNull()
    }

    fun declineCall(token: String, callId: String): VaskVoiceCall? {
        val json = backendClient.authenticatedJson(
            path = "calls/$callId/decline",
            method = "POST",
            token = token,
            body = JSONObject()
        ).getJSONObject("call")
        return json.toVoiceCallOrNull()
    }

    fun endCall(token: String, callId: String): VaskVoiceCall? {
        val json = backendClient.authenticatedJson(
            path = "calls/$callId/end",
            method = "POST",
            token = token,
            body = JSONObject()
        ).getJSONObject("call")
        return json.toVoiceCallOrNull()
    }

    fun fetchCall(token: String, callId: String): VaskVoiceCall? {
        val json = backendClient.authenticatedJson(
            path = "calls/$callId",
            method = "GET",
            token = token
        ).getJSONObject("call")
        return json.toVoiceCallOrNull()
    }

    /**
     * Only non-blank arguments become query parameters. For example, mode "relay" with a blank
     * callId gives "calls/config?mode=relay", and with no arguments the path is plain
     * "calls/config".
     */
    fun fetchIceConfig(token: String, mode: String? = null, callId: String? = null): VaskWebRTCCallIceConfig {
        val q = mutableListOf<String>()
        if (!mode.isNullOrBlank()) q.add("mode=$mode")
        if (!callId.isNullOrBlank()) q.add("callId=$callId")
        val query = q.joinToString("&")
        val path = if (query.isEmpty()) "calls/config" else "calls/config?$query"
        val json = backendClient.authenticatedJson(
            path = path,
            method = "GET",
            token = token
        )
        Log.d("VaskCallRepo", "fetchIceConfig response webRTCPresent=${json.has("webRTC")}")
        val diagnostics = json.optJSONObject("diagnostics")
        // Diagnostics default to enabled when the "diagnostics" object or its flag is absent.
        val autoReportsEnabled = diagnostics?.optBoolean("autoReportsEnabled", true) ?: true

        val webRtc = json.optJSONObject("webRTC")
        // Without a "webRTC" object the result has no ICE servers, and every other field falls
        // back to the config class's own defaults.
        if (webRtc == null) {
            Log.w("VaskCallRepo", "fetchIceConfig: no webRTC in response, keys=${json.keys().asSequence().toList()}")
            return VaskWebRTCCallIceConfig(emptyList(), autoDiagnosticsEnabled = autoReportsEnabled)
        }
        // Entries that toWebRTCIceServerOrNull cannot map are dropped rather than failing the
        // whole config.
        val iceServers = (webRtc.optJSONArray("iceServers") ?: JSONArray()).toListNotNull { it.toWebRTCIceServerOrNull() }
        val allUrls = iceServers.flatMap { it.urls }
        // The TURN URL list feeds only the log line below; the result does not use it.
        val turnUrls = allUrls.filter { it.startsWith("turn:", ignoreCase = true) || it.startsWith("turns:", ignoreCase = true) }
        Log.d("VaskCallRepo", "fetchIceConfig: iceServersCount=${iceServers.size} turnUrlsCount=${turnUrls.size} turnConfigured=${webRtc.optBoolean("turnConfigured")} relayRegion=${webRtc.optString("relayRegion")} selectedTurnHost=${webRtc.optString("selectedTurnHost")}")
        // Missing fields default to a "relay" transport policy, turnConfigured false and
        // productionRelayRequired true. For the region and host strings, org.json's optString
        // renders a JSON null as the text "null", so both that text and blank values become Kotlin
        // null.
        return VaskWebRTCCallIceConfig(
            iceServers = iceServers,
            defaultIceTransportPolicy = webRtc.optString("defaultIceTransportPolicy", "relay"),
            turnConfigured = webRtc.optBoolean("turnConfigured", false),
            productionRelayRequired = webRtc.optBoolean("productionRelayRequired", true),
            relayRegion = webRtc.optString("relayRegion").takeIf { it.isNotBlank() && it != "null" },
            preferredRelayRegion = webRtc.optString("preferredRelayRegion").takeIf { it.isNotBlank() && it != "null" },
            relayRegionSelectionSource = webRtc.optString("relayRegionSelectionSource").takeIf { it.isNotBlank() && it != "null" },
            selectedTurnHost = webRtc.optString("selectedTurnHost").takeIf { it.isNotBlank() && it != "null" },
            autoDiagnosticsEnabled = autoReportsEnabled
        )
    }

    /**
     * Each map entry becomes one measurement. For example, {"eu"→42, "us"→null} sends a success
     * entry with rttMs 42 and a "failed" entry for "us" that has no rttMs. The reply is ignored.
     */
    fun reportTurnRtt(token: String, rttByRegion: Map<String, Long?>) {
        val measurements = JSONArray()
        rttByRegion.forEach { (region, rttMs) ->
            val obj = JSONObject().put("region", region)
            if (rttMs != null) {
                obj.put("rttMs", rttMs).put("status", "success")
            } else {
                obj.put("status", "failed")
            }
            measurements.put(obj)
        }

        backendClient.authenticatedJson(
            path = "calls/turn-rtt",
            method = "POST",
            token = token,
            body = JSONObject().put("measurements", measurements)
        )
    }

    /**
     * Returns false when there is no provider, the provider returns null, or the client is not
     * connected; otherwise it returns what client.send reports. The signal goes inside a
     * "call.signal" envelope whose payload carries the callId, the type and the nested signal
     * payload.
     */
    private fun sendSignalOverWs(callId: String, type: String, signalPayload: Any?): Boolean {
        val client = realtimeProvider?.invoke() ?: return false
        if (!client.isConnected) return false
        val event = JSONObject()
            .put("eventType", "call.signal")
            .put("payload", JSONObject()
                .put("callId", callId)
                .put("type", type)
                .put("payload", signalPayload))
        return client.send(event.toString())
    }

    /**
     * HTTP is used only when the WebSocket path returns false, so each signal goes over exactly
     * one channel.
     */
    fun sendSignal(token: String, callId: String, type: String, payload: VaskWebRTCSignalPayload) {
        val signalPayload = payload.toJson()
        // Try WebSocket first
        if (sendSignalOverWs(callId, type, signalPayload)) return
        // Fall back to HTTP
        backendClient.authenticatedJson(
            path = "calls/$callId/signals",
            method = "POST",
            token = token,
            body = JSONObject().put("type", type).put("payload", signalPayload)
        )
    }

    /**
     * Same routing as sendSignal, but the caller supplies the payload JSON directly.
     */
    fun sendSignalRaw(token: String, callId: String, type: String, payload: JSONObject) {
        // Try WebSocket first
        if (sendSignalOverWs(callId, type, payload)) return
        // Fall back to HTTP
        backendClient.authenticatedJson(
            path = "calls/$callId/signals",
            method = "POST",
            token = token,
            body = JSONObject().put("type", type).put("payload", payload)
        )
    }

    // Translator routes
    fun requestTranslator(token: String, callId: String, providerId: String?, sourceLanguage: String, targetLanguage: String, voiceClone: Boolean = false): JSONObject {
        // voiceClone is always sent, defaulting to false.
        val body = JSONObject().put("sourceLanguage", sourceLanguage).put("targetLanguage", targetLanguage).put("voiceClone", voiceClone)
        // Leaving providerId out lets the backend choose the provider.
        if (!providerId.isNullOrBlank()) body.put("providerId", providerId)
        return backendClient.authenticatedJson(path = "calls/$callId/translator/request", method = "POST", token = token, body = body)
    }

    fun setTranslatorLanguage(token: String, callId: String, language: String): JSONObject {
        return backendClient.authenticatedJson(path = "calls/$callId/translator/language", method = "POST", token = token, body = JSONObject().put("language", language))
    }

    fun stopTranslator(token: String, callId: String): JSONObject {
        return backendClient.authenticatedJson(path = "calls/$callId/translator/stop", method = "POST", token = token, body = JSONObject())
    }

    /**
     * The provider name is placed into the query string as given, defaulting to "openai".
     */
    fun fetchStandaloneTranslatorCredential(token: String, provider: String = "openai"): JSONObject {
        return backendClient.authenticatedJson(path = "translator/standalone/credential?provider=$provider", method = "GET", token = token)
    }

    /**
     * Returns the parsed providers together with the reply's default provider id, which falls back
     * to "openai".
     */
    fun fetchTranslatorProviders(token: String): Pair<List<TranslatorProviderInfo>, String> {
        val json = backendClient.authenticatedJson(
            path = "translator/providers",
            method = "GET",
            token = token
        )
        val available = json.optJSONArray("available") ?: JSONArray()
        val languagesMapRaw = json.opt("languages")
        // The top-level language map is used only when "languages" is a JSON object; any other
        // type is treated as absent.
        val languagesMap = languagesMapRaw as? JSONObject
        val items = mutableListOf<TranslatorProviderInfo>()

        // Each entry is either a provider object with an id or a bare provider id string
        for (i in 0 until available.length()) {
            val elem = available.optJSONObject(i)
            val providerId: String
            val langArr: JSONArray
            if (elem != null) {
                providerId = elem.optString("id") ?: continue
                // Languages can be a JSON array directly in the provider object or in the top-level map
                langArr = elem.optJSONArray("languages") ?: languagesMap?.optJSONArray(providerId) ?: JSONArray()
            } else {
                // A string entry is taken as a bare provider id, so its languages can only come
                // from the top-level map.
                providerId = available.optString(i) ?: continue
                langArr = languagesMap?.optJSONArray(providerId) ?: JSONArray()
            }
            val langMap = mutableMapOf<String, String>()
            // Language entries that are not objects or that lack a non-blank code are skipped. The
            // name defaults to the code, and a repeated code keeps the later name.
            for (j in 0 until langArr.length()) {
                val l = langArr.optJSONObject(j) ?: continue
                val code = l.optString("code").takeIf { it.isNotBlank() } ?: continue
                langMap[code] = l.optString("name", code)
            }
            // Entries whose id resolves to an empty string are dropped.
            if (providerId.isNotEmpty()) {
                // available is always true here regardless of the response.
                items.add(TranslatorProviderInfo(id = providerId, available = true, languages = langMap))
            }
        }
        return items to json.optString("default", "openai")
    }

    fun checkVoiceProfile(token: String): JSONObject {
        return backendClient.authenticatedJson(
            path = "translator/voice",
            method = "GET",
            token = token,
        )
    }

    /**
     * The WAV bytes go to the backend client's dedicated upload call rather than a JSON route.
     */
    fun uploadVoiceProfile(token: String, wavBytes: ByteArray): JSONObject {
        return backendClient.uploadVoiceWav(token = token, wavBytes = wavBytes)
    }

    fun deleteVoiceProfile(token: String): JSONObject {
        return backendClient.authenticatedJson(
            path = "translator/voice",
            method = "DELETE",
            token = token,
        )
    }
}
