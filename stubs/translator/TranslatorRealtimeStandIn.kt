/*
 * A stand-in for the realtime speech translation service that the standalone translator streams the
 * microphone to (the Alibaba-style socket whose address the backend hands out as wsEndpoint). It can't
 * recognise or translate speech: it finds the utterances in the PCM16 it is sent by their loudness
 * (speech_started / speech_stopped), reports each as "Speech of <seconds> s", its translation as that
 * text marked with the session's target language, and plays the utterance's own audio back as the
 * translated audio. The backend stand-in installs it on its own server.
 */
package stubs.translator

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import org.json.JSONObject

object TranslatorRealtimeStandIn {
    /** Per socket: the target language and the utterance being heard. */
    private class Session {
        var language = "en"
        var utterance: ByteArrayOutputStream? = null
    }

    /** PCM16 mono at 16 kHz, as the app sends it. */
    private const val BYTES_PER_SECOND = 16_000 * 2
    private const val SPEECH_RMS = 500.0

    fun install(app: Javalin, path: String, tokenValid: (String) -> Boolean) {
        val sessions = ConcurrentHashMap<String, Session>()
        app.ws(path) { ws ->
            ws.onConnect { ctx ->
                val token = ctx.header("Authorization")?.removePrefix("Bearer ")?.trim()
                if (token == null || !tokenValid(token)) {
                    ctx.closeSession(4401, "unauthorized")
                } else {
                    sessions[ctx.sessionId()] = Session()
                    ctx.send(JSONObject().put("type", "session.created").toString())
                }
            }
            ws.onClose { ctx -> sessions.remove(ctx.sessionId()) }
            ws.onMessage { ctx ->
                val session = sessions[ctx.sessionId()] ?: return@onMessage
                val event = runCatching { JSONObject(ctx.message()) }.getOrNull() ?: return@onMessage
                when (event.optString("type")) {
                    "session.update" -> {
                        session.language = event.optJSONObject("session")?.optJSONObject("translation")?.optString("language")
                            ?.takeIf { it.isNotBlank() } ?: session.language
                        ctx.send(JSONObject().put("type", "session.updated").toString())
                    }
                    "input_audio_buffer.append" -> {
                        val pcm = runCatching { Base64.getDecoder().decode(event.optString("audio")) }.getOrNull()
                            ?: return@onMessage error(ctx, "invalid_audio")
                        heard(ctx, session, pcm)
                    }
                    "session.finish" -> {
                        ctx.send(JSONObject().put("type", "session.finished").toString())
                        ctx.closeSession(1000, "finished")
                    }
                    else -> error(ctx, "unknown_event")
                }
            }
        }
    }

    private fun heard(ctx: WsContext, session: Session, pcm: ByteArray) {
        val speech = rms(pcm) >= SPEECH_RMS
        val utterance = session.utterance
        when {
            speech && utterance == null -> {
                session.utterance = ByteArrayOutputStream().apply { write(pcm) }
                ctx.send(JSONObject().put("type", "input_audio_buffer.speech_started").toString())
            }
            speech -> utterance!!.write(pcm)
            // A single chunk under RMS 500 ends the utterance, with none of the silence wait that
            // server-side voice detection keeps. Transcript, translation and audio then come at
            // once as whole events.
            utterance != null -> {
                session.utterance = null
                ctx.send(JSONObject().put("type", "input_audio_buffer.speech_stopped").toString())
                val audio = utterance.toByteArray()
                // Seconds are bytes over 32000: 48000 bytes of speech give "Speech of 1.5 s".
                val text = "Speech of %.1f s".format(java.util.Locale.ROOT, audio.size.toDouble() / BYTES_PER_SECOND)
                ctx.send(JSONObject().put("type", "conversation.item.input_audio_transcription.completed").put("transcript", text).toString())
                ctx.send(JSONObject().put("type", "response.audio.delta").put("delta", Base64.getEncoder().encodeToString(audio)).toString())
                ctx.send(JSONObject().put("type", "response.audio_transcript.done").put("transcript", "[${session.language}] $text").toString())
                ctx.send(JSONObject().put("type", "response.done").toString())
            }
        }
    }

    private fun error(ctx: WsContext, code: String) {
        ctx.send(JSONObject().put("type", "error").put("error", JSONObject().put("code", code).put("message", code)).toString())
    }

    private fun rms(pcm: ByteArray): Double {
        val samples = pcm.size / 2
        if (samples == 0) return 0.0
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)).toShort().toDouble()
            sum += sample * sample
        }
        return sqrt(sum / samples)
    }
}
