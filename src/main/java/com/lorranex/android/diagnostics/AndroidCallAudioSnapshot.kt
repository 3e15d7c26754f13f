/*
 * Immutable snapshot of call audio state: bound call id, capture and playback flags, frame counts
 * each way, last error.
 */
package com.lorranex.android.diagnostics

data class AndroidCallAudioSnapshot(
    val boundCallId: String? = null,
    val captureStarted: Boolean = false,
    val playbackStarted: Boolean = false,
    val outgoingFramesCount: Long = 0,
    val incomingFramesCount: Long = 0,
    val lastAudioError: String? = null,
)
