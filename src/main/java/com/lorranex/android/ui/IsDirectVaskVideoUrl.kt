package com.lorranex.android.ui

/**
 * True for a link straight to a video file (by its extension, as the diagnostics report classes
 * it), which the chat plays itself instead of asking for a link preview.
 */
fun String.isDirectVaskVideoUrl(): Boolean = vaskDiagnosticsLinkPreviewType() == "direct_video"
