/*
 * Handles a tap on a voice message's translate control, driving the shared per-message state and
 * progress maps. An idle message starts a translation through the player, whose callbacks then set
 * the state, record progress and clear it. A playing message is stopped and reset, and a tap
 * during translation is ignored.
 */
package com.lorranex.android.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskMessage
import java.util.Locale

internal class VaskVoiceTranslationToggle(
    private val voiceTranslationStates: SnapshotStateMap<String, VoiceTranslationState>,
    private val message: VaskMessage,
    private val voiceTranslationPlayer: VaskVoiceTranslationPlayer,
    private val voiceTranslationProgress: SnapshotStateMap<String, Pair<Long, Long>>,
    private val store: VaskLocalDataStore,
    private val isGroup: Boolean,
    private val context: Context,
    private val chatId: String
) : () -> Unit {
    override fun invoke() {
        // A message with no entry in the map counts as Idle.
        when (voiceTranslationStates[message.id] ?: VoiceTranslationState.Idle) {
            VoiceTranslationState.Translating -> return
            VoiceTranslationState.Playing -> {
                voiceTranslationPlayer.stop()
                voiceTranslationStates[message.id] = VoiceTranslationState.Idle
                voiceTranslationProgress.remove(message.id)
            }
            else -> {
                // Without a session token or an id to translate, the tap does nothing and the
                // state stays as it was.
                val token = store.currentSessionToken()
                // Groups translate by message id, one-to-one chats by the attachment id.
                val vranId = if (isGroup) message.id else message.attachmentId
                if (token != null && vranId != null) {
                    voiceTranslationStates[message.id] = VoiceTranslationState.Translating
                    voiceTranslationProgress.remove(message.id)
                    // Uses the chat's attachment node when the store knows one, otherwise the
                    // general backend address.
                    val baseUrl = (store.attachmentNodeBaseUrlForChat(chatId) ?: store.backendApiBaseUrl()).trimEnd(*charArrayOf())
                    voiceTranslationPlayer.start(
                        context,
                        token,
                        baseUrl,
                        vranId,
                        Locale.getDefault().language,
                        { state ->
                            voiceTranslationStates[message.id] = state
                            // Progress belongs only to playback, so any other state clears it.
                            if (state != VoiceTranslationState.Playing) {
                                voiceTranslationProgress.remove(message.id)
                            }
                        },
                        { _ ->
                            voiceTranslationStates[message.id] = VoiceTranslationState.Idle
                            voiceTranslationProgress.remove(message.id)
                            // The error value is not used; the user sees only a short interrupted
                            // toast.
                            Toast.makeText(context, R.string.voice_translation_interrupted, Toast.LENGTH_SHORT).show()
                        },
                        { done, total ->
                            voiceTranslationProgress[message.id] = done to total
                        }
                    )
                }
            }
        }
    }
}
