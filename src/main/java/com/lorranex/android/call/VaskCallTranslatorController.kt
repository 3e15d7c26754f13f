/*
 * Runs live translation for a call by tying backend requests, realtime translator events and the
 * call audio service to observable Compose state. Request, stop and language calls go to the
 * repository on new threads, and their results are posted to mainHandler before the shared state
 * is written. Incoming events drive the lifecycle: an active event records the call, peer and
 * languages and starts translated playback, while error and stopped events tear the audio down.
 * Push-to-translate brackets each utterance: starting creates an id, opens mic gating and sends
 * utterance.start, and releasing closes the gating and commits that same id. resetState returns
 * everything to Off, and a bounded event log keeps recent diagnostics.
 */
package com.lorranex.android.call

import android.os.Handler
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.data.VaskCallRepository
import com.lorranex.android.data.VaskProfile
import com.lorranex.android.network.VaskHttpException
import java.util.UUID
import org.json.JSONObject

/**
 * Collaborators are passed as lambdas, so the token, speaker setting and language are read when
 * each call runs. sendRealtime defaults to returning false and the audio callbacks default to
 * no-ops, so a controller built without them still updates its state.
 */
class VaskCallTranslatorController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val currentProfile: () -> VaskProfile?,
    private val callRepository: VaskCallRepository,
    private val callAudioService: VaskForegroundCallAudioService,
    private val sendRealtime: (String) -> Boolean = { false },
    private val onTranslatorAudioStart: (String) -> Unit = {},
    private val onTranslatorAudioStop: () -> Unit = {},
    private val onTranslatorMicStart: (String) -> Unit = {},
    private val onTranslatorMicRelease: (String) -> Unit = {},
    private val currentSpeakerEnabled: () -> Boolean = { false },
    private val myLanguageProvider: () -> String = { "en" },
) {
    // Starts Off. A request sets it to Requested and then to the server's status. Events set
    // Connecting, Active or Error, stopping sets Stopping, and resetState returns it to Off.
    val translatorState = mutableStateOf(TranslatorState.Off)
    val translatorProvider = mutableStateOf<String?>(null)
    val translatorError = mutableStateOf<String?>(null)
    // Stays true while this side's request is pending or granted. The active event checks it to
    // decide whether to announce a language. A failed request or resetState clears it.
    val translatorRequestedByMe = mutableStateOf(false)
    // Guards start and stop, so a repeated press cannot open a second utterance and a repeated
    // release cannot send a second commit.
    val pushToTranslateActive = mutableStateOf(false)
    /** Current utterance lifecycle state. */
    val utteranceState = mutableStateOf<String?>(null)
    // Set by the active event and cleared by resetState. It is also the default call id for
    // announceMyLanguage.
    private var activeCallId: String? = null
    private var activePeerId: String? = null
    private var activeSourceLanguage: String = "auto"
    private var activeTargetLanguage: String = "en"
    // Links the commit sent on release to the id sent on press. resetState clears it.
    private var currentUtteranceId: String? = null
    /** Set true when a remote user requests translation */
    val incomingTranslatorRequest = mutableStateOf(false)
    val incomingTranslatorProvider = mutableStateOf<String?>(null)

    /** Available translator providers */
    val availableProviders = mutableStateOf<List<TranslatorProviderInfo>>(emptyList())
    /** Default provider id */
    val defaultProvider = mutableStateOf("")

    /** Map of providerId → list of (code → label) active languages */
    val providerLanguages = mutableStateOf<Map<String, List<Pair<String, String>>>>(emptyMap())

    /** In-memory ring buffer of recent translator events (for diagnostics/UI log). */
    private val eventLog = ArrayDeque<String>()
    // Once a 101st entry is added, the oldest entry is dropped.
    private val MAX_EVENT_LOG = 100

    /**
     * Fetch available translator providers + default from the backend.
     */
    fun fetchProviders(onResult: (() -> Unit)? = null) {
        // With no token the method returns without ever calling onResult.
        val token = tokenProvider() ?: return
        Thread {
            try {
                val result = callRepository.fetchTranslatorProviders(token)
                val (providers, defaultId) = result
                mainHandler.post {
                    availableProviders.value = providers
                    defaultProvider.value = defaultId
                    // Builds one entry per provider id from that provider's language map. For
                    // example, provider "p1" with {"de": "German"} becomes "p1" → [("de",
                    // "German")]. A later provider with the same id overwrites the earlier one.
                    val langMap = mutableMapOf<String, List<Pair<String, String>>>()
                    providers.forEach { p ->
                        langMap[p.id] = p.languages.entries.map { Pair(it.key, it.value) }
                    }
                    providerLanguages.value = langMap
                    onResult?.invoke()
                }
            } catch (e: Throwable) {
                // fallback: keep UI empty, never crash
                logEvent("fetchProviders failed: ${e.message}")
                // onResult still runs on failure, so the caller is unblocked even though the
                // provider lists stay as they were.
                mainHandler.post { onResult?.invoke() }
            }
        }.start()
    }

    // Runs on both worker threads and the main thread, so every access to the deque synchronizes
    // on it.
    private fun logEvent(msg: String) {
        Log.d("VaskTranslator", msg)
        synchronized(eventLog) {
            eventLog.addLast(msg)
            while (eventLog.size > MAX_EVENT_LOG) eventLog.removeFirst()
        }
    }

    /** Snapshot of the recent translator events. */
    fun recentEvents(): List<String> {
        // Returns a copy so the caller can iterate it while other threads keep logging.
        synchronized(eventLog) {
            return eventLog.toList()
        }
    }

    /** Request translation for an existing call. */
    fun requestTranslator(
        callId: String,
        providerId: String?,
        sourceLanguage: String = "auto",
        targetLanguage: String = "en",
        voiceClone: Boolean = false,
        onResult: (String?) -> Unit = {},
    ) {
        // With no token, "session_expired" is reported right away and no state is touched.
        val token = tokenProvider() ?: run {
            onResult("session_expired")
            return
        }
        // These are set on the caller's thread before the network call, so the UI shows Requested
        // immediately.
        translatorState.value = TranslatorState.Requested
        translatorError.value = null
        translatorRequestedByMe.value = true

        Thread {
            try {
                val json = callRepository.requestTranslator(
                    token, callId, providerId,
                    sourceLanguage, targetLanguage, voiceClone,
                )
                mainHandler.post {
                    // If the reply has no status, "requested" is assumed.
                    val status = json.optString("status", "requested")
                    translatorState.value = TranslatorState.fromServer(status)
                    // When the reply has no providerId, this uses the requested provider, or the
                    // default provider if none was requested.
                    translatorProvider.value = json.optString("providerId", providerId ?: defaultProvider.value)
                    onResult(null)
                }
            } catch (e: Throwable) {
                // HTTP failures become "http_<status>", so a 403 gives "http_403". Other errors
                // use their message, or "unknown" when there is none.
                val msg = when (e) {
                    is VaskHttpException -> "http_${e.statusCode}"
                    else -> e.message ?: "unknown"
                }
                logEvent("requestTranslator failed: $msg")
                mainHandler.post {
                    translatorState.value = TranslatorState.Error
                    translatorError.value = msg
                    translatorRequestedByMe.value = false
                    onResult(msg)
                }
            }
        }.start()
    }

    /** Tell the backend which language this user wants for the call. */
    fun announceMyLanguage(callId: String? = activeCallId, language: String = myLanguageProvider()) {
        // With no token or no call id, nothing is sent and nothing is reported.
        val token = tokenProvider() ?: return
        if (callId == null) return
        announceMyLanguageInternal(token, callId, language)
    }

    private fun announceMyLanguageInternal(token: String, callId: String, language: String) {
        // Fire-and-forget: a failure is only logged and no state changes.
        Thread {
            try {
                callRepository.setTranslatorLanguage(token, callId, language)
            } catch (e: Throwable) {
                logEvent("announceMyLanguage failed: ${e.message}")
            }
        }.start()
    }

    /** Stop translation for an active call. */
    fun stopTranslator(
        callId: String,
        onResult: (String?) -> Unit = {},
    ) {
        val token = tokenProvider() ?: run {
            onResult("session_expired")
            return
        }
        // On success resetState returns everything to Off. On failure the state becomes Error, but
        // the provider, activeCallId and translatorRequestedByMe are kept.
        translatorState.value = TranslatorState.Stopping
        Thread {
            try {
                callRepository.stopTranslator(token, callId)
                mainHandler.post {
                    resetState()
                    onResult(null)
                }
            } catch (e: Throwable) {
                val msg = when (e) {
                    is VaskHttpException -> "http_${e.statusCode}"
                    else -> e.message ?: "unknown"
                }
                logEvent("stopTranslator failed: $msg")
                mainHandler.post {
                    translatorState.value = TranslatorState.Error
                    translatorError.value = msg
                    onResult(msg)
                }
            }
        }.start()
    }

    /**
     * Handle incoming realtime events relevant to translation.
     */
    fun handleTranslatorEvent(eventType: String, payload: JSONObject?) {
        // Only the first 8 characters of the call id are logged. A null payload logs an empty id.
        logEvent("handleTranslatorEvent: $eventType callId=${(payload?.optString("callId") ?: "").take(8)}")
        when (eventType) {
            "call.translator.requested" -> {
                // Auto-accept: nothing to do until call.translator.active arrives
                logEvent("[DIAG] call.translator.requested ignored (auto-accept, waiting for active)")
            }
            "call.translator.active" -> {
                // Android's optString returns "" for a missing key, so the "auto" and "en"
                // fallbacks below apply only when the whole payload is null.
                val providerId = payload?.optString("providerId")
                val callId = payload?.optString("callId") ?: ""
                val peerId = payload?.optString("peerId") ?: ""
                val sourceLang = payload?.optString("sourceLanguage") ?: "auto"
                val targetLang = payload?.optString("targetLanguage") ?: "en"
                logEvent("[DIAG] call.translator.active received: callId=${callId.take(8)}, providerId=$providerId, peerId=${peerId.take(8)}, sourceLang=$sourceLang, targetLang=$targetLang")
                mainHandler.post {
                    translatorState.value = TranslatorState.Active
                    translatorProvider.value = providerId ?: translatorProvider.value
                    translatorError.value = null
                    activeCallId = callId
                    activePeerId = peerId
                    activeSourceLanguage = sourceLang
                    activeTargetLanguage = targetLang
                    // Only the side that did not request translation announces its language here
                    if (!translatorRequestedByMe.value) {
                        // Uses the language from myLanguageProvider at the time the event arrives.
                        announceMyLanguage(callId)
                    }

                    // Start PLAYBACK of translated audio (listen to other party).
                    // Mic capture is NOT started here — it is driven by push-to-translate.
                    val useSpeaker = currentSpeakerEnabled()
                    logEvent("[DIAG] Starting translated playback (no auto-utterance), useSpeaker=$useSpeaker")
                    // Only playback starts here. The mic stays gated until startPushToTranslate
                    // opens it.
                    callAudioService.startTranslatedPlayback(useSpeaker)
                    onTranslatorAudioStart(callId)
                }
            }
            "call.translator.accepted" -> {
                mainHandler.post {
                    // Marks the step between acceptance and the active event.
                    translatorState.value = TranslatorState.Connecting
                }
            }
            "call.translator.error" -> {
                val error = payload?.optString("error") ?: "unknown_error"
                logEvent("[DIAG] call.translator.error received: error=$error")
                mainHandler.post {
                    // Stop capture and playback on any translator error
                    callAudioService.stopTranslatedPlayback()
                    callAudioService.setPushActive(false)
                    pushToTranslateActive.value = false
                    utteranceState.value = null
                    onTranslatorAudioStop()
                    translatorState.value = TranslatorState.Error
                    translatorError.value = error
                }
            }
            "call.translator.stopped" -> {
                // Same audio teardown as the error path, but it ends in resetState, so the state
                // becomes Off instead of Error.
                logEvent("[DIAG] call.translator.stopped received, stopping PCM capture and playback")
                mainHandler.post {
                    callAudioService.stopTranslatedPlayback()
                    callAudioService.setPushActive(false)
                    pushToTranslateActive.value = false
                    utteranceState.value = null
                    onTranslatorAudioStop()
                    resetState()
                }
            }
            "call.translator.rejected" -> {
                mainHandler.post {
                    // No audio teardown is needed, because playback only starts on the active
                    // event.
                    resetState()
                }
            }
            "call.translator.utterance.state" -> {
                // Update utterance lifecycle state
                val state = payload?.optString("state")
                // Only "no_speech" and "timeout" are turned into messages. Any other error code
                // leaves translatorError unchanged.
                val error = payload?.optString("error")
                mainHandler.post {
                    utteranceState.value = state
                    if (error == "no_speech") {
                        translatorError.value = "No speech detected"
                    } else if (error == "timeout") {
                        translatorError.value = "Translation is taking longer than expected"
                    }
                    // Clear state on completed/failed; clear any error after a short delay
                    if (state == "completed" || state == "failed") {
                        // A finished utterance clears its state at once. For example, a "failed"
                        // update carrying "no_speech" shows "No speech detected" for about 3000 ms
                        // before the error is cleared.
                        utteranceState.value = null
                        if (translatorError.value != null) {
                            mainHandler.postDelayed({ translatorError.value = null }, 3000)
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle incoming translated PCM 16-bit audio frames (JSON transport).
     * Payload is a base64-encoded PCM frame.
     */
    fun handleTranslatedAudio(payload: JSONObject?) {
        // Frames arriving without a payload are dropped silently.
        if (payload == null) return
        val data = try {
            val b64 = payload.optString("data")
            Base64.decode(b64, Base64.NO_WRAP)
        } catch (_: Throwable) { null }
        if (data == null) {
            logEvent("[DIAG] handleTranslatedAudio: failed to decode base64")
            return
        }
        logEvent("[DIAG] Translated audio frame received: bytes=${data.size}")
        // The decoded bytes go straight to the audio service as 16-bit PCM, one call per frame.
        callAudioService.playTranslatedPcm16(data)
    }

    /**
     * Start a translation utterance (push-to-translate pressed).
     * Creates a new utteranceId, starts PCM capture, and sends utterance.start.
     */
    fun startPushToTranslate(callId: String, sourceLanguage: String = "auto", targetLanguage: String = "en") {
        // Pressing again while an utterance is open does nothing, so there is never more than one
        // open utterance here.
        if (pushToTranslateActive.value) return
        pushToTranslateActive.value = true
        logEvent("[DIAG] PCM capture starting via push-to-translate: callId=${callId.take(8)}")

        // Start PCM capture (gated by pushActive flag)
        callAudioService.setPushActive(true)
        // Capture gating is opened before utterance.start is sent, so audio from the start of the
        // press is not gated off.
        onTranslatorMicStart(callId)

        // Each press gets a fresh UUID, which the commit on release sends back.
        val utteranceId = UUID.randomUUID().toString()
        currentUtteranceId = utteranceId

        // Set initial utterance state
        utteranceState.value = "translating"

        // Send utterance.start
        val msg = JSONObject()
            .put("eventType", "call.translator.utterance.start")
            .put("payload", JSONObject()
                .put("callId", callId)
                .put("utteranceId", utteranceId)
                .put("sourceLanguage", sourceLanguage)
                .put("targetLanguage", targetLanguage)
            )
        // The Boolean from sendRealtime is not checked, so utteranceState stays "translating"
        // whatever the result.
        sendRealtime(msg.toString())
        logEvent("startPushToTranslate utteranceId=${utteranceId.take(8)}")
    }

    /**
     * Stop a translation utterance (push-to-translate released).
     * Commits the audio and stops PCM capture.
     */
    fun stopPushToTranslate(callId: String) {
        // A release without a matching press is ignored.
        if (!pushToTranslateActive.value) return
        pushToTranslateActive.value = false
        // The host is told about the mic release before capture gating is closed.
        onTranslatorMicRelease(callId)
        logEvent("[DIAG] PCM capture stopping via push-to-translate: callId=${callId.take(8)}")

        // Stop PCM capture
        callAudioService.setPushActive(false)

        // With no utterance id, capture has already stopped but no commit is sent.
        val utteranceId = currentUtteranceId ?: return

        // Send utterance.commit
        val commit = JSONObject()
            .put("eventType", "call.translator.utterance.commit")
            .put("payload", JSONObject()
                .put("callId", callId)
                .put("utteranceId", utteranceId))
        sendRealtime(commit.toString())
        logEvent("stopPushToTranslate utteranceId=${utteranceId.take(8)}")
    }

    /** Called when the call ends — ensure cleanup. */
    fun onCallEnded() {
        // Performs the same teardown as the stopped event, so a call that ends mid-utterance
        // leaves neither mic gating nor playback running.
        callAudioService.setPushActive(false)
        pushToTranslateActive.value = false
        callAudioService.stopTranslatedPlayback()
        utteranceState.value = null
        onTranslatorAudioStop()
        resetState()
    }

    // Clears only state and ids, never audio, so callers that had audio running stop it first. The
    // source and target languages keep their last values.
    private fun resetState() {
        translatorState.value = TranslatorState.Off
        translatorProvider.value = null
        translatorError.value = null
        translatorRequestedByMe.value = false
        incomingTranslatorRequest.value = false
        incomingTranslatorProvider.value = null
        activeCallId = null
        activePeerId = null
        pushToTranslateActive.value = false
        utteranceState.value = null
        currentUtteranceId = null
    }

    fun clearEventLog() {
        // Takes the same lock as logEvent and recentEvents, so clearing cannot interleave with an
        // append.
        synchronized(eventLog) {
            eventLog.clear()
        }
    }
}
