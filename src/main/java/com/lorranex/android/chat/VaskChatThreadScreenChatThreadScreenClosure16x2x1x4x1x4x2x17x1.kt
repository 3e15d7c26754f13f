/*
 * Reports a playback failure by logging it for diagnostics with the playback-failed string and
 * showing that same string in the local error state.
 */
package com.lorranex.android.chat

import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore

internal class VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x17x1(
    private val store: VaskLocalDataStore,
) : () -> Unit {
    override fun invoke() {
        store.recordVoicePlaybackForDiagnostics(false, R.string.error_playback_failed)
        store.localErrorRes.value = R.string.error_playback_failed
    }
}
