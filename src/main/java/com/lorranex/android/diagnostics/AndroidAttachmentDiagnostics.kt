/*
 * Immutable snapshot of attachment diagnostics: selected file metadata, transfer and preview
 * progress, voice recorder flags and counters, and the last error; all fields are val, so updates
 * go through copy.
 */
package com.lorranex.android.diagnostics

data class AndroidAttachmentDiagnostics(
    val selectedMimeType: String? = null,
    val selectedSizeBytes: Long? = null,
    val selectedName: String? = null,
    val uploadStatus: String = "not_started",
    val backendAttachmentKind: String? = null,
    val backendContentType: String? = null,
    val downloadStatus: String = "not_started",
    val previewPlaybackStatus: String = "not_started",
    val voiceRecorderRecordingStarted: Boolean = false,
    val voiceRecorderAmplitudeUpdatesCount: Long = 0,
    val voiceRecorderLastAmplitudeBucket: Int = 0,
    val voiceRecorderWaveformVisible: Boolean = false,
    val voiceRecorderPermissionDenied: Boolean = false,
    val voiceRecorderRecordingStopped: Boolean = false,
    val voiceRecorderSent: Boolean = false,
    val lastError: String? = null,
)
