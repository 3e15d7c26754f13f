/*
 * When the effect leaves composition, this handler stops playback and any active recording and
 * deletes the file of an unsent recording.
 */
package com.lorranex.android.vault

import androidx.compose.runtime.DisposableEffectResult
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.call.VaskAudioRecorder

class VaskVaultScreensVaultDetailScreenLambdaLambdaInlinedOnDisposeClosure62x61x1(
    private val player: VaskAudioPlayer,
    private val recorder: VaskAudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        player.stop()
        recorder.stop()?.let { (file, _) -> file?.delete() }
    }
}
