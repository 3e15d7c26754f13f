/*
 * Playback phases reported to callers through the player's onState callback.
 */
package com.lorranex.android.chat

enum class VoiceTranslationState {
    Idle, Translating, Playing
}
