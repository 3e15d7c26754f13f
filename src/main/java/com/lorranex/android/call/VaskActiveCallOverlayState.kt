/*
 * Thin getters and setters over the overlay's MutableState holders, plus two handlers that use
 * them. onScreenShareResult keeps a retry counter in attemptsState and relaunches capture consent
 * through launchers[0] after a growing delay. Localized start errors go into statusState.
 * onSpeakerSelected turns an audio mode string into the store's speaker on/off flag.
 */
package com.lorranex.android.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.lorranex.android.data.VaskLocalDataStore
import org.webrtc.SurfaceViewRenderer

// Small state accessors and the screen-share permission and speaker handlers used by the overlay.
private fun getCallElapsed(state: MutableState<Long>): Long = state.value

private fun setCallElapsed(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLocalRenderer(state: MutableState<SurfaceViewRenderer?>): SurfaceViewRenderer? = state.value

private fun getRemoteRenderer(state: MutableState<SurfaceViewRenderer?>): SurfaceViewRenderer? = state.value

private fun getStatusMessage(state: MutableState<String>): String = state.value

private fun setStatusMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getMinimized(state: MutableState<Boolean>): Boolean = state.value

private fun setMinimized(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getLastInteraction(state: MutableState<Long>): Long = state.value

private fun setLastInteraction(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun getAudioMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setAudioMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMoreMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMoreMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getScreenSharePending(state: MutableState<Boolean>): Boolean = state.value

private fun setScreenSharePending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The attempts value stays between 0 and 2, because onScreenShareResult resets it on success and
 * after the third failure.
 */
private fun getShareAttempts(state: MutableState<Int>): Int = state.value

private fun setShareAttempts(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Handles the screen-capture permission result: start sharing on success, otherwise re-ask up to
 * two times, then give up.
 */
private fun onScreenShareResult(
    voiceStore: VaskLocalDataStore,
    attemptsState: MutableState<Int>,
    context: Context,
    statusState: MutableState<String>,
    launchers: Array<ActivityResultLauncher<Intent>?>,
    projectionManager: MediaProjectionManager,
    result: ActivityResult
) {
    // Success needs both RESULT_OK and a non-null data Intent, since startScreenShare takes the
    // Intent; a cancel or a missing Intent counts as a failed attempt.
    if (result.resultCode == Activity.RESULT_OK && result.data != null) {
        // Reset so a later share request gets its full two retries again.
        setShareAttempts(attemptsState, 0)
        // A start error is written into the status message as localized text, and a successful
        // start leaves the status unchanged.
        voiceStore.startScreenShare(result.resultCode, result.data!!) { error ->
            if (error != null) setStatusMessage(statusState, context.getString(error))
        }
    } else if (getShareAttempts(attemptsState) < 2) {
        // Ask for capture permission again, waiting 900 ms longer on each retry.
        setShareAttempts(attemptsState, getShareAttempts(attemptsState) + 1)
        // The counter is already incremented here, so the first retry fires after 900 ms and the
        // second after 1800 ms. Posting to the main looper keeps the launch on the UI thread. The
        // launcher slot is read only when the delay fires, so if it is null by then, no retry
        // happens.
        Handler(Looper.getMainLooper()).postDelayed(
            { launchers[0]?.launch(projectionManager.createScreenCaptureIntent()) },
            getShareAttempts(attemptsState) * 900L
        )
    } else {
        // This is the third failure in a row: the counter is cleared for the next request, and the
        // pending permission request is cancelled in the store.
        setShareAttempts(attemptsState, 0)
        // After this the next user request starts from zero attempts, and no delayed relaunch is
        // scheduled.
        voiceStore.cancelScreenSharePermission()
    }
}

private fun getLastTapTime(state: MutableState<Long>): Long = state.value

private fun setLastTapTime(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun onSpeakerSelected(voiceStore: VaskLocalDataStore, mode: String) {
    // Any mode other than exactly "speaker", for example "bluetooth" or "wired", passes false,
    // which turns the speaker off.
    voiceStore.setCallSpeakerEnabled(mode == "speaker")
}

private fun getPreviewOffset(state: MutableState<Offset>): Offset = state.value

private fun getDragOffset(state: MutableState<Offset>): Offset = state.value
