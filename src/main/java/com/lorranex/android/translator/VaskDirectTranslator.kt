/*
 * Runs a live two-way speech translation session over two WebSockets, one per direction (Listen
 * and Speak), against either the "openai" or the "alibaba" provider. start checks its inputs,
 * starts microphone capture through VaskStandaloneAudio and opens both sockets. From then on,
 * routeFrame sends each captured frame only to the current mode's socket, and only once that
 * socket is flagged ready. Incoming provider events pass through handleMessage into per-direction
 * transcript buffers and playback; both are dropped unless their direction is the current mode.
 * toggleMode flips the mode and may reopen a socket, while stop and fail tear everything down and
 * hand a StandaloneSessionRecord to onSessionComplete.
 */
package com.lorranex.android.translator

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import java.net.URI
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives the given audio object's start, stop, play and onFrame callback. One instance runs at
 * most one session at a time, because start returns early while running is set.
 */
internal class VaskDirectTranslator(
    private val audio: VaskStandaloneAudio,
) {
    // В режиме Auto speak-канал переоткрывается с этим — по языку из
    // conversation.item.input_audio_transcription.completed слушаемой речи.
    private var lastDetectedTheirLanguage: String? = null
    // Языки, на которые Auto может переключить speak-канал.
    private val autoTargetWhitelist = setOf(
        "en", "ru", "es", "fr", "de", "pt", "zh", "ja", "ko",
        "ar", "it", "th", "vi", "id", "ms", "tr", "hi", "bn",
    )

    /**
     * Compose-observable state. In this class, start moves it to Starting, stop moves it to Off
     * (inside a main-handler post) and fail moves it to Error.
     */
    val state = mutableStateOf(DirectTranslatorState.Off)
    val mode = mutableStateOf(DirectTranslatorMode.Listen)
    /**
     * start normalizes this to "alibaba" or "openai". routeFrame, stop and reopenSocket read it to
     * pick event names, close events and endpoints.
     */
    val provider = mutableStateOf("openai")
    val error = mutableStateOf<String?>(null)
    /**
     * These two fields only ever mirror the current mode's live buffers, copied by
     * syncTranscripts.
     */
    val sourceTranscript = mutableStateOf("")
    val translatedTranscript = mutableStateOf("")

    /**
     * Volatile so that checks in frame and event paths see stop or fail. Only start sets it, only
     * stop or fail clear it, and every send, play and transcript path checks it first.
     */
    @Volatile
    internal var running = false
    /**
     * Invoked on the main handler with the session record, once by whichever of stop or fail
     * clears running first.
     */
    var onSessionComplete: ((StandaloneSessionRecord) -> Unit)? = null

    val isRunning: Boolean get() = running

    fun audioHasHeadphones(): Boolean = audio.hasExternalAudioOutput()

    /**
     * All live-buffer and Compose-state updates for transcripts run inside posts to this handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single client is shared by both sockets and every reopen. Connecting fails after 10
     * seconds.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        // WebSockets only over HTTP/1.1.
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()
    /**
     * Each socket is set to null whenever it is closed, so routeFrame's null check also drops
     * frames during a reopen.
     */
    internal var listenSocket: WebSocket? = null
    internal var speakSocket: WebSocket? = null
    /**
     * routeFrame drops frames until the current direction's flag is true. This class itself only
     * ever clears these flags, in closeSockets and reopenSocket.
     */
    @Volatile internal var listenReady = false
    @Volatile internal var speakReady = false
    /**
     * This is the mode that routeFrame sends to and that playback and transcript updates accept.
     * mode mirrors it for the UI.
     */
    @Volatile private var currentMode = DirectTranslatorMode.Listen
    /**
     * Timestamps of the last frame sent on each socket. A value of 0 makes the elapsed time
     * roughly the whole epoch, which toggleMode logs as "never used".
     */
    private var lastSentAtListenMs = 0L
    private var lastSentAtSpeakMs = 0L
    /**
     * Set by openSocket. Together with the send timestamps, they decide toggleMode's 20-second
     * idle reopen.
     */
    private var listenSocketOpenedAtMs = 0L
    private var speakSocketOpenedAtMs = 0L
    // Session params kept so toggleMode can reopen a socket on the latest language/provider.
    private var sessionMyLanguage = "en"
    private var sessionTheirLanguage = "en"
    /**
     * Kept so that reopenSocket can rebuild a request without start's arguments.
     */
    private var lastCredentialToken: String? = null
    private var lastWsEndpoint: String? = null
    // Каким языком реально открыт каждый сокет. toggleMode сверяет с этим.
    private var listenSocketTarget = ""
    private var speakSocketTarget = ""
    /**
     * Counts played chunks for throttled logging. Nothing resets it, so the count carries across
     * sessions of this instance.
     */
    private var playFrames = 0L

    /**
     * Live buffers hold the in-progress text shown on screen, capped at MAX_TRANSCRIPT_CHARS by
     * trimAndSync.
     */
    private val listenSource = StringBuilder()
    private val listenTranslated = StringBuilder()
    private val speakSource = StringBuilder()
    private val speakTranslated = StringBuilder()
    /**
     * Session buffers only collect finalized text from replaceTranscript, capped at 4000 chars,
     * and feed the session record.
     */
    private val listenSessionSource = StringBuilder()
    private val listenSessionTranslated = StringBuilder()
    private val speakSessionSource = StringBuilder()
    private val speakSessionTranslated = StringBuilder()
    private var sessionStartMillis = 0L
    private val MAX_TRANSCRIPT_CHARS = 2000

    // Диагностика
    private var sentFrames = 0
    private var sentBytes = 0
    private var lastSummaryFlushAtMs = 0L
    /**
     * Keyed "listen/<type>" or "speak/<type>". It is locked on itself because handleMessage and
     * maybeFlushSummaries both touch it.
     */
    private var eventCounts = mutableMapOf<String, Int>()
    /**
     * Set by speech_stopped and cleared to 0 by response.done, for the latency line that
     * response.done logs.
     */
    private var lastSpeechStoppedAtListenMs = 0L  // для Alibaba — по speech_stopped
    private var lastSpeechStoppedAtSpeakMs = 0L

    /**
     * Returns null on success, and also when a session is already running. Otherwise it returns an
     * error code, and no state is changed before these checks pass. The checks run in order:
     * credential, then endpoint (only for "alibaba"), then languages.
     */
    fun start(
        providerId: String,
        credentialToken: String?,
        wsEndpoint: String?,
        myLanguage: String,
        theirLanguage: String,
    ): String? {
        if (running) return null
        // Any id other than "alibaba", such as "OpenAI" or an empty id, is treated as "openai".
        val safeProvider = if (providerId == "alibaba") "alibaba" else "openai"
        if (credentialToken.isNullOrBlank()) return "missing_credential"
        if (safeProvider == "alibaba" && wsEndpoint.isNullOrBlank()) return "missing_endpoint"
        if (myLanguage.isBlank() || theirLanguage.isBlank()) return "missing_languages"

        provider.value = safeProvider
        running = true
        currentMode = DirectTranslatorMode.Listen
        mode.value = DirectTranslatorMode.Listen
        state.value = DirectTranslatorState.Starting
        error.value = null
        sessionStartMillis = System.currentTimeMillis()
        sessionMyLanguage = myLanguage
        sessionTheirLanguage = theirLanguage
        lastCredentialToken = credentialToken
        lastWsEndpoint = wsEndpoint
        // Counts every start that passed validation, including one that then fails to start the
        // microphone.
        diagnosticsSessions += 1
        // Logs only the endpoint's host (or a fixed label when the endpoint is null or unparsable)
        // and the token's length, never the token itself.
        logDiagnostics("start provider=$safeProvider my=$myLanguage their=$theirLanguage ws=${wsEndpoint?.let { runCatching { URI(it).host }.getOrNull() ?: "openai.com" } ?: "openai.com"} tokenLen=${credentialToken.length}")
        clearTranscripts()

        // On microphone failure it returns before onFrame is set and before any socket is opened,
        // so no session record is produced.
        if (!audio.start()) {
            running = false
            state.value = DirectTranslatorState.Error
            val message = "mic_start_failed"
            error.value = message
            return message
        }
        logDiagnostics("input devices=${audio.inputDeviceTypes()}")

        // onFrame is hooked before the sockets exist; routeFrame drops frames until a socket is
        // both set and ready.
        audio.onFrame = { routeFrame(it) }
        listenSocket = openSocket(safeProvider, myLanguage, credentialToken, wsEndpoint, DirectTranslatorMode.Listen)
        listenSocketTarget = myLanguage
        // Auto: язык собеседника неизвестен → "en" до первой детекции.
        val initialSpeakTarget = if (theirLanguage == "auto") "en" else theirLanguage
        speakSocket = openSocket(safeProvider, initialSpeakTarget, credentialToken, wsEndpoint, DirectTranslatorMode.Speak)
        // Recording "en" here means toggleMode sees no language change in Auto until a detection
        // updates lastDetectedTheirLanguage.
        speakSocketTarget = initialSpeakTarget
        return null
    }

    /**
     * Sends a provider-specific close event on both sockets, closes them and stops audio. The
     * record is captured synchronously before the post, so the clearTranscripts inside the post
     * cannot empty it.
     */
    fun stop() {
        if (!running) return
        running = false

        val closeType = if (provider.value == "alibaba") "session.finish" else "session.close"
        // runCatching keeps teardown going if a send throws on an already failed socket.
        runCatching { listenSocket?.send(JSONObject().put("type", closeType).toString()) }
        runCatching { speakSocket?.send(JSONObject().put("type", closeType).toString()) }
        closeSockets()

        audio.onFrame = null
        audio.stop()

        val record = captureSession()
        // Transcript posts that are already queued run first, but they bail out because running is
        // now false.
        mainHandler.post {
            clearTranscripts()
            state.value = DirectTranslatorState.Off
            error.value = null
            logDiagnostics("stop duration=${record.durationMillis / 1000}s listenSrc=${record.listenSource.length} listenTr=${record.listenTranslated.length} speakSrc=${record.speakSource.length} speakTr=${record.speakTranslated.length}")
            // Stop reports the record even if the session ends without any text; every field is
            // then an empty string.
            onSessionComplete?.invoke(record)
        }
        Log.d(TAG, "stop: sockets closed, capture released")
    }

    /**
     * The socket for the next mode is reopened before currentMode switches. Frames keep going to
     * the old mode until the switch, and after it they are dropped until the new socket is ready.
     */
    fun toggleMode() {
        if (!running) return
        val next = if (currentMode == DirectTranslatorMode.Listen) {
            DirectTranslatorMode.Speak
        } else {
            DirectTranslatorMode.Listen
        }
        // For example, if Speak has never sent anything, lastSentAtSpeakMs is 0 and this elapsed
        // time is far above 20 s.
        val msSinceLastSend = System.currentTimeMillis() - if (next == DirectTranslatorMode.Listen) lastSentAtListenMs else lastSentAtSpeakMs
        val msSinceOpen = System.currentTimeMillis() - if (next == DirectTranslatorMode.Listen) listenSocketOpenedAtMs else speakSocketOpenedAtMs
        // В Auto целевой язык speak-канала известен только после детекции ("en"
        // до первой детекции) — сравниваем с ним, а не с raw "auto".
        val currentTarget = if (next == DirectTranslatorMode.Listen) {
            sessionMyLanguage
        } else if (sessionTheirLanguage == "auto") {
            lastDetectedTheirLanguage ?: "en"
        } else {
            sessionTheirLanguage
        }
        val effectiveOpenTarget = if (next == DirectTranslatorMode.Listen) listenSocketTarget else speakSocketTarget
        val languageChanged = currentTarget != effectiveOpenTarget
        // languageChanged перекрывает idle-таймер: routeFrame шлёт аудио только в текущий режим.
        if ((msSinceLastSend > 20_000L && msSinceOpen > 20_000L) || languageChanged) {
            // Any gap over a year can only come from a zero timestamp, so it is logged as "never
            // used".
            val idle = if (msSinceLastSend > 1_000L * 60 * 60 * 24 * 365L) "never used" else "${msSinceLastSend / 1000}s"
            Log.d(TAG, "reopen ${next.name} socket (idle $idle, target $effectiveOpenTarget → $currentTarget)")
            logDiagnostics("reopen ${next.name.lowercase()} socket (idle $idle, target $effectiveOpenTarget → $currentTarget)")
            reopenSocket(next)
        }
        currentMode = next
        mode.value = next
        syncTranscripts()
        logDiagnostics("toggleMode → ${currentMode.name.lowercase()}")
        Log.d(TAG, "toggleMode → ${next.name}")
    }

    /**
     * Used by toggleMode and by Auto detection in handleAlibabaEvent; the latter may reopen the
     * speak socket while Listen is the current mode. The new socket uses the provider, token and
     * endpoint from start.
     */
    private fun reopenSocket(direction: DirectTranslatorMode) {
        val provider = provider.value
        val token = lastCredentialToken
        val endpoint = lastWsEndpoint
        // В Auto speak-сокет переоткрываем на последний язык собеседника (детекция);
        // пока детекции не было — "en" (как открылся при старте).
        val target = when {
            direction == DirectTranslatorMode.Listen -> sessionMyLanguage
            sessionTheirLanguage == "auto" -> lastDetectedTheirLanguage ?: "en"
            else -> sessionTheirLanguage
        }
        val existing = if (direction == DirectTranslatorMode.Listen) listenSocket else speakSocket

        // Закрываем без session.close — просто дроп сокета.
        runCatching { existing?.close(1000, "reopen") }

        // The old socket and its ready flag are cleared before the new one is opened, so
        // routeFrame drops frames instead of sending them to a closing socket.
        if (direction == DirectTranslatorMode.Listen) {
            listenSocket = null
            listenReady = false
        } else {
            speakSocket = null
            speakReady = false
        }

        val newSocket = openSocket(provider, target, token, endpoint, direction)
        if (direction == DirectTranslatorMode.Listen) {
            listenSocket = newSocket
            listenSocketTarget = target
        } else {
            speakSocket = newSocket
            speakSocketTarget = target
        }
    }

    /**
     * Called for each captured 16 kHz frame. A frame is simply lost when the session is not
     * running, the current socket is null or the socket is not ready; nothing is buffered.
     */
    private fun routeFrame(pcm16k: ByteArray) {
        if (!running) return
        val socket = if (currentMode == DirectTranslatorMode.Listen) listenSocket else speakSocket
        if (socket == null) return
        // Не шлём аудио, пока сокет не готов.
        val ready = if (currentMode == DirectTranslatorMode.Listen) listenReady else speakReady
        if (!ready) return

        // Усиление для обоих провайдеров; OpenAI получает 24 кГц, Alibaba — 16 кГц.
        val amplified = audio.amplify16(pcm16k)
        val audioData = if (provider.value == "alibaba") amplified else audio.resample16To24(amplified)
        // The append event name differs per provider, as does the close event in stop.
        val eventType = if (provider.value == "alibaba") "input_audio_buffer.append" else "session.input_audio_buffer.append"
        val event = JSONObject()
            .put("type", eventType)
            .put("audio", Base64.encodeToString(audioData, Base64.NO_WRAP))
        socket.send(event.toString())
        // Only successful calls reach here, and these stamps feed toggleMode's idle rule.
        if (currentMode == DirectTranslatorMode.Listen) lastSentAtListenMs = System.currentTimeMillis()
        else lastSentAtSpeakMs = System.currentTimeMillis()
        sentFrames += 1
        sentBytes += audioData.size

        // Called from both the send path and the receive path, so summaries appear even when only
        // one side is active.
        maybeFlushSummaries()
    }

    /**
     * Logs at most once per 2 s. For example, 50 frames sent in that window produce one line "sent
     * frames=50 …", followed by one line per event key in sorted order. Counters are reset after
     * logging.
     */
    private fun maybeFlushSummaries() {
        val now = System.currentTimeMillis()
        if (now - lastSummaryFlushAtMs < 2_000) return
        val frames = sentFrames
        val bytes = sentBytes
        logDiagnostics("sent frames=$frames bytes=$bytes to ${currentMode.name.lowercase()}")
        sentFrames = 0
        sentBytes = 0
        synchronized(eventCounts) {
            eventCounts.toSortedMap().forEach { (k, v) ->
                logDiagnostics("events $k count=$v")
            }
            eventCounts.clear()
        }
        lastSummaryFlushAtMs = now
    }

    /**
     * Stamps the open time before the request is built. The "alibaba" provider uses the endpoint
     * from start, which start has checked is non-blank, so the !! cannot meet null there. Any
     * other provider uses a fixed endpoint.
     */
    private fun openSocket(providerId: String, targetLanguage: String, credentialToken: String?, wsEndpoint: String?, direction: DirectTranslatorMode): WebSocket {
        val now = System.currentTimeMillis()
        if (direction == DirectTranslatorMode.Listen) listenSocketOpenedAtMs = now else speakSocketOpenedAtMs = now
        val request = if (providerId == "alibaba") {
            Request.Builder()
                .url(wsEndpoint!!)
                .addHeader("Authorization", "Bearer $credentialToken")
                .build()
        } else {
            Request.Builder()
                .url("wss://api.openai.com/v1/realtime/translations?model=gpt-realtime-translate")
                .addHeader("Authorization", "Bearer $credentialToken")
                .addHeader("OpenAI-Safety-Identifier", "vask-standalone-translator")
                .build()
        }
        // The listener receives the direction, provider and target language, plus this instance
        // for callbacks.
        return httpClient.newWebSocket(request, VaskDirectTranslatorSocketListener(direction, providerId, targetLanguage, this))
    }

    /**
     * Builds the session.update payload for a socket. For "alibaba" it asks for text plus audio
     * output, raw pcm both ways, the translation target and input transcription. For "openai" it
     * only sets the output language.
     */
    internal fun sessionUpdate(providerId: String, targetLanguage: String): JSONObject {
        return if (providerId == "alibaba") {
            val session = JSONObject()
                .put("modalities", JSONArray().put("text").put("audio"))
                .put("input_audio_format", "pcm")
                .put("output_audio_format", "pcm")
                .put("translation", JSONObject().put("language", targetLanguage))
                .put("input_audio_transcription", JSONObject().put("model", "qwen3-asr-flash-realtime"))
            JSONObject().put("type", "session.update").put("session", session)
        } else {
            val session = JSONObject()
                .put("audio", JSONObject()
                    .put("output", JSONObject().put("language", targetLanguage)))
            JSONObject().put("type", "session.update").put("session", session)
        }
    }

    /**
     * Messages that are not JSON are dropped without counting. Each message bumps a per-direction
     * type count such as "listen/response.done" before dispatch.
     */
    internal fun handleMessage(direction: DirectTranslatorMode, providerId: String, text: String) {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
        val type = event.optString("type")
        val label = if (direction == DirectTranslatorMode.Listen) "listen" else "speak"
        synchronized(eventCounts) {
            eventCounts["$label/$type"] = (eventCounts["$label/$type"] ?: 0) + 1
        }
        maybeFlushSummaries()

        if (providerId == "alibaba") {
            handleAlibabaEvent(direction, event, type)
        } else {
            handleOpenAiEvent(direction, event, type)
        }
    }

    /**
     * "openai" events only ever append deltas; none calls replaceTranscript. A provider error
     * event ends the whole session through fail.
     */
    private fun handleOpenAiEvent(direction: DirectTranslatorMode, event: JSONObject, type: String) {
        when (type) {
            "session.input_transcript.delta" -> {
                appendTranscript(direction, translated = false, delta = event.optString("delta"))
            }
            // Перевод приходит дельтами — дописываем.
            "session.output_transcript.delta" -> {
                appendTranscript(direction, translated = true, delta = event.optString("delta"))
            }
            "session.output_audio.delta" -> {
                // A chunk that does not decode is dropped silently; later chunks still play.
                val pcm24k = decodeBase64(event.optString("delta")) ?: return
                playIfCurrent(direction, pcm24k)
            }
            "error" -> {
                val err = event.optJSONObject("error")
                val msg = err?.optString("message") ?: "unknown"
                Log.e(TAG, "OpenAI error event: $msg")
                logDiagnostics("openai error: $msg")
                fail("provider_error")
            }
            else -> Log.d(TAG, "OpenAI event type=$type")
        }
    }

    private fun handleAlibabaEvent(direction: DirectTranslatorMode, event: JSONObject, type: String) {
        when (type) {
            // Alibaba шлёт инкрементальные дельты — дописываем.
            "response.audio_transcript.text" -> {
                appendTranscript(direction, translated = true, delta = event.optString("text"))
            }
            "response.text.text" -> {
                // optString yields "" for a missing field, so this appends whichever of text and
                // stash is present.
                val text = event.optString("text") + event.optString("stash")
                appendTranscript(direction, translated = true, delta = text)
            }
            "conversation.item.input_audio_transcription.text" -> {
                appendTranscript(direction, translated = false, delta = event.optString("text"))
            }
            // А completed — финальный полный текст → replace (целиком). В Auto язык
            // исходной речи заодно переоткрывает speak-канал на обнаруженный язык.
            "conversation.item.input_audio_transcription.completed" -> {
                logDiagnostics("src.completed payload=${event.toString().take(300)}")
                replaceTranscript(direction, translated = false, text = event.optString("transcript"))
                // Detection only comes from the listen socket in Auto mode. For example, a
                // detected "ja" while speakSocketTarget is "en" stores "ja" and reopens speak on
                // "ja"; a detected "en" is only stored.
                if (sessionTheirLanguage == "auto" && direction == DirectTranslatorMode.Listen) {
                    val lang = event.optString("language")
                    if (autoTargetWhitelist.contains(lang) && lang != speakSocketTarget) {
                        lastDetectedTheirLanguage = lang
                        logDiagnostics("auto speak target: detected $lang → reopen speak socket")
                        reopenSocket(DirectTranslatorMode.Speak)
                    } else if (autoTargetWhitelist.contains(lang)) {
                        lastDetectedTheirLanguage = lang
                    }
                }
            }
            "response.audio_transcript.done" -> {
                logDiagnostics("tr.done payload=${event.toString().take(300)}")
                replaceTranscript(direction, translated = true, text = event.optString("transcript"))
            }
            "response.text.done" -> replaceTranscript(direction, translated = true, text = event.optString("text"))
            "response.audio.delta" -> {
                val pcm16k = decodeBase64(event.optString("delta")) ?: return
                playIfCurrent(direction, pcm16k)
            }
            // VAD-события сервера: speech_started/speech_stopped — для диагностики задержки.
            "input_audio_buffer.speech_started" -> {
                logDiagnostics("speech_started dir=${if (direction == DirectTranslatorMode.Listen) "listen" else "speak"}")
            }
            "input_audio_buffer.speech_stopped" -> {
                // A speak-side stop stamps the speak timer, which is read and cleared by the
                // matching response.done.
                if (direction == DirectTranslatorMode.Listen) lastSpeechStoppedAtListenMs = System.currentTimeMillis()
                else lastSpeechStoppedAtSpeakMs = System.currentTimeMillis()
                logDiagnostics("speech_stopped dir=${if (direction == DirectTranslatorMode.Listen) "listen" else "speak"}")
            }
            "response.audio.done" -> {
                logDiagnostics("response.audio.done dir=${if (direction == DirectTranslatorMode.Listen) "listen" else "speak"}")
            }
            "response.done" -> {
                val label = if (direction == DirectTranslatorMode.Listen) "listen" else "speak"
                val lastStop = if (direction == DirectTranslatorMode.Listen) lastSpeechStoppedAtListenMs else lastSpeechStoppedAtSpeakMs
                // For example, a speech stop at t=10_000 ms and response.done at t=11_250 ms log
                // "1250ms". Without a stamp, the line logs "-".
                val ttsAfterSpeech = if (lastStop > 0) (System.currentTimeMillis() - lastStop).toString() + "ms" else "-"
                logDiagnostics("response.done dir=$label ttsAfterSpeechStop=$ttsAfterSpeech" +
                    if (lastStop <= 0) " (no speech_stopped seen)" else "")
                if (direction == DirectTranslatorMode.Listen) lastSpeechStoppedAtListenMs = 0L else lastSpeechStoppedAtSpeakMs = 0L
            }
            "error" -> {
                val err = event.optJSONObject("error")
                val msg = err?.optString("message") ?: "unknown"
                Log.e(TAG, "Alibaba error event: $msg")
                logDiagnostics("alibaba error: $msg")
                fail("provider_error")
            }
            else -> Log.d(TAG, "Alibaba event type=$type")
        }
    }

    /**
     * Receives 24 kHz audio from "openai" and 16 kHz audio from "alibaba" under the same parameter
     * name. Audio for a direction that is not current is discarded, not queued.
     */
    private fun playIfCurrent(direction: DirectTranslatorMode, pcm24k: ByteArray) {
        if (!running || direction != currentMode) return
        audio.play(direction == DirectTranslatorMode.Listen, pcm24k)
        playFrames += 1
        // Logs the chunks numbered 1, 2, 3, 21, 41, 61 and so on.
        if (playFrames % 20 == 1L || playFrames < 4) {
            val rms = pcm16Rms(pcm24k)
            Log.d(TAG, "translated audio frames=$playFrames dir=${direction.name} bytes=${pcm24k.size} rms=$rms")
        }
    }

    /**
     * Reads little-endian signed 16-bit samples; a trailing odd byte is ignored. For example, the
     * samples 3 and -4 give sqrt((9+16)/2), about 3.5, which is truncated to 3.
     */
    private fun pcm16Rms(data: ByteArray): Int {
        if (data.size < 2) return 0
        var sum = 0L
        var i = 0
        while (i + 1 < data.size) {
            val lo = data[i].toInt() and 0xff
            val hi = data[i + 1].toInt()
            val sample = ((hi shl 8) or lo).toShort().toLong()
            sum += sample * sample
            i += 2
        }
        val n = data.size / 2
        return kotlin.math.sqrt(sum.toDouble() / n).toInt()
    }

    /**
     * running and the mode are checked both before posting and inside the post, because either can
     * change before the main thread runs it. Empty deltas are skipped.
     */
    private fun appendTranscript(direction: DirectTranslatorMode, translated: Boolean, delta: String) {
        if (!running || delta.isEmpty() || direction != currentMode) return
        mainHandler.post {
            if (!running || direction != currentMode) return@post
            bufferFor(direction, translated).append(delta)
            trimAndSync()
        }
    }

    /** Set buffer contents to `text`. For events where Alibaba sends a full
     *  finalized string (response.*.done, conversation.item.input_audio_transcription.completed). */
    private fun replaceTranscript(direction: DirectTranslatorMode, translated: Boolean, text: String) {
        if (!running || direction != currentMode) return
        mainHandler.post {
            if (!running || direction != currentMode) return@post
            // An empty final text still clears the live buffer, although appendSessionTranscript
            // ignores it.
            val buf = bufferFor(direction, translated)
            buf.setLength(0)
            buf.append(text)
            // Финальный текст копим в сессионный буфер для записи сессии.
            appendSessionTranscript(direction, translated, text)
            trimAndSync()
        }
    }

    /**
     * Joins finalized lines with newlines and keeps the last 4000 chars. For example, 3990 chars
     * plus "\n" plus 20 chars make 4011, so the first 11 are deleted.
     */
    private fun appendSessionTranscript(direction: DirectTranslatorMode, translated: Boolean, text: String) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val buf = sessionBufferFor(direction, translated)
        if (buf.isNotEmpty()) buf.append("\n")
        buf.append(clean)
        if (buf.length > 4000) buf.delete(0, buf.length - 4000)
    }

    private fun sessionBufferFor(direction: DirectTranslatorMode, translated: Boolean): StringBuilder = when {
        translated && direction == DirectTranslatorMode.Listen -> listenSessionTranslated
        !translated && direction == DirectTranslatorMode.Listen -> listenSessionSource
        translated -> speakSessionTranslated
        else -> speakSessionSource
    }

    /**
     * Maps direction and kind to one of the four live buffers; sessionBufferFor does the same for
     * the session buffers.
     */
    private fun bufferFor(direction: DirectTranslatorMode, translated: Boolean): StringBuilder = when {
        translated && direction == DirectTranslatorMode.Listen -> listenTranslated
        !translated && direction == DirectTranslatorMode.Listen -> listenSource
        translated -> speakTranslated
        else -> speakSource
    }

    /**
     * Keeps the newest 2000 chars of each live buffer. For example, a buffer of 2150 chars loses
     * its first 150.
     */
    private fun trimAndSync() {
        listOf(listenSource, listenTranslated, speakSource, speakTranslated).forEach { buf ->
            if (buf.length > MAX_TRANSCRIPT_CHARS) buf.delete(0, buf.length - MAX_TRANSCRIPT_CHARS)
        }
        syncTranscripts()
    }

    /**
     * Must run after any change of currentMode or of a live buffer; otherwise the UI shows the
     * other direction's text.
     */
    private fun syncTranscripts() {
        if (currentMode == DirectTranslatorMode.Listen) {
            sourceTranscript.value = listenSource.toString()
            translatedTranscript.value = listenTranslated.toString()
        } else {
            sourceTranscript.value = speakSource.toString()
            translatedTranscript.value = speakTranslated.toString()
        }
    }

    /**
     * Called at start and in stop's post; fail does not call it, so the last text stays visible
     * next to the Error state.
     */
    private fun clearTranscripts() {
        listenSource.clear()
        listenTranslated.clear()
        speakSource.clear()
        speakTranslated.clear()
        listenSessionSource.clear()
        listenSessionTranslated.clear()
        speakSessionSource.clear()
        speakSessionTranslated.clear()
        sourceTranscript.value = ""
        translatedTranscript.value = ""
    }

    /**
     * The duration runs from start to this call, whether this is reached through stop or fail.
     */
    private fun captureSession(): StandaloneSessionRecord = StandaloneSessionRecord(
        dateMillis = sessionStartMillis,
        provider = provider.value,
        myLanguage = sessionMyLanguage,
        theirLanguage = sessionTheirLanguage,
        durationMillis = System.currentTimeMillis() - sessionStartMillis,
        listenSource = pickSessionText(listenSessionSource, listenSource),
        listenTranslated = pickSessionText(listenSessionTranslated, listenTranslated),
        speakSource = pickSessionText(speakSessionSource, speakSource),
        speakTranslated = pickSessionText(speakSessionTranslated, speakTranslated),
    )

    /**
     * Session buffers only fill from replace events. "openai" sessions therefore always fall back
     * to the live buffer, which holds at most the last 2000 chars.
     */
    private fun pickSessionText(sessionBuf: StringBuilder, fallbackBuf: StringBuilder): String {
        return if (sessionBuf.isNotEmpty()) sessionBuf.toString() else fallbackBuf.toString()
    }

    /**
     * The check here is a quick early exit; the check inside post is the authoritative one. Only
     * the first fail or stop to clear running goes on to produce a record. Both sockets are closed
     * inside post.
     */
    internal fun fail(message: String) {
        // Unlike stop, fail sends no close event to either provider, and it captures the record on
        // the main thread.
        if (!running) return
        Log.e(TAG, "fail: $message")
        mainHandler.post {
            if (!running) return@post
            running = false
            closeSockets()
            audio.onFrame = null
            audio.stop()
            val record = captureSession()
            state.value = DirectTranslatorState.Error
            error.value = message
            onSessionComplete?.invoke(record)
            Log.d(TAG, "module stopped on failure")
        }
    }

    /** Closes both sockets and clears them with their ready flags; used by stop and fail. */
    private fun closeSockets() {
        // runCatching lets cleanup finish even if closing one socket throws.
        runCatching { listenSocket?.close(1000, "stopped") }
        runCatching { speakSocket?.close(1000, "stopped") }
        listenSocket = null
        speakSocket = null
        listenReady = false
        speakReady = false
    }

    /**
     * Malformed base64 returns null, and callers then drop that audio chunk.
     */
    private fun decodeBase64(data: String): ByteArray? = runCatching {
        Base64.decode(data, Base64.NO_WRAP)
    }.getOrNull()

    companion object {
        private const val TAG = "VaskDirectTranslator"

        // Process-global diagnostics; survive VaskDirectTranslator instances.
        private const val MAX_DIAGNOSTICS_LINES = 500
        // A bounded ring of lines shared by every instance in the process.
        private val diagnosticsLines = ArrayDeque<String>()
        private var diagnosticsSessions = 0

        // Each line is prefixed with the current instant in ISO-8601 UTC form. Once there are 500
        // lines, the oldest ones are evicted.
        fun logDiagnostics(line: String) {
            synchronized(diagnosticsLines) {
                val ts = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
                diagnosticsLines.addLast("$ts $line")
                while (diagnosticsLines.size > MAX_DIAGNOSTICS_LINES) diagnosticsLines.removeFirst()
            }
        }

        // Returns the session count and only the newest 250 of the up to 500 stored lines.
        fun diagnosticsSnapshot(): org.json.JSONObject = synchronized(diagnosticsLines) {
            org.json.JSONObject()
                .put("sessionsCount", VaskDirectTranslator.diagnosticsSessions)
                .put("lastLines", org.json.JSONArray(diagnosticsLines.takeLast(250)))
        }
    }
}
