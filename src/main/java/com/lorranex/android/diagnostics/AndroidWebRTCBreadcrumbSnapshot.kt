/*
 * Immutable record of WebRTC call breadcrumb diagnostics, defaulting to no call IDs, sequence
 * zero, stage "none" and mode "unknown".
 */
package com.lorranex.android.diagnostics

/**
 * Data-class equality and copy() cover all nine properties, including events.
 */
data class AndroidWebRTCBreadcrumbSnapshot(
  val activeCallId: String? = null,
  val lastCallId: String? = null,
  val sequence: Long = 0L,
  val lastStage: String = "none",
  val lastUpdatedAtMs: Long = 0L,
  val inProgress: Boolean = false,
  val previousRunLikelyCrashed: Boolean = false,
  val mode: String = "unknown",
  val events: List<String> = emptyList(),
)
