/*
 * Runs when the effect leaves composition. It stops the voice player and releases the voice
 * translation player so neither keeps playing after the screen is gone.
 */
package com.lorranex.android.chat

import androidx.compose.runtime.DisposableEffectResult

import com.lorranex.android.call.VaskAudioPlayer

class VaskChatThreadScreenChatThreadScreenLambdaLambdaInlinedOnDisposeClosure200x199x1(
    private val voicePlayer: VaskAudioPlayer,
    private val voiceTranslationPlayer: VaskVoiceTranslationPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        voicePlayer.stop()
        voiceTranslationPlayer.release()
    }
}
