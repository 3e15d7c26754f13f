/*
 * Keeps a rolling log of call steps in a private SharedPreferences file so it survives process
 * death. beginCall opens a record, mark appends a stage, endClean closes it and snapshot reads it
 * back. A record left open with a call id is reported as a likely crash at the next beginCall.
 * Each public method is synchronized on the instance, and every write goes through write, which
 * raises a sequence counter and commits.
 */
package com.lorranex.android.call

import android.content.Context
import android.content.SharedPreferences
import com.lorranex.android.diagnostics.AndroidWebRTCBreadcrumbSnapshot
import com.lorranex.android.ui.VaskLiveLog
import org.json.JSONArray

class VaskWebRTCBreadcrumbRecorder(context: Context) {
  /**
   * Uses the application context, so holding this recorder keeps no Activity alive.
   */
  private val prefs = context.applicationContext.getSharedPreferences("vask_webrtc_breadcrumbs", Context.MODE_PRIVATE)

  @Synchronized
  fun beginCall(callId: String, mode: String) {
    val wasInProgress = prefs.getBoolean(KEY_IN_PROGRESS, false)
    val previousCallId = prefs.getString(KEY_ACTIVE_CALL_ID, null)
    val previousEvents = prefs.getString(KEY_EVENTS, "[]") ?: "[]"
    // If the prior record never reached endClean and had a non-blank id, e.g. "c1", the flag is
    // set and its events carry over with previous_run_incomplete:c1 appended.
    val previousRunLooksCrashed = wasInProgress && !previousCallId.isNullOrBlank()
    // Otherwise the event list restarts empty, dropping the previous call's history.
    write(
      activeCallId = callId,
      lastCallId = callId,
      mode = mode,
      inProgress = true,
      previousRunLikelyCrashed = previousRunLooksCrashed,
      stage = "start.enter",
      events = if (previousRunLooksCrashed) trimEvents(parseEvents(previousEvents) + "previous_run_incomplete:${safeValue(previousCallId)}") else emptyList(),
    )
  }

  @Synchronized
  fun mark(stage: String) {
    VaskLiveLog.append(stage)
    val activeCallId = prefs.getString(KEY_ACTIVE_CALL_ID, null)
    // Falls back to the active id when no last id was stored.
    val lastCallId = prefs.getString(KEY_LAST_CALL_ID, activeCallId)
    val mode = prefs.getString(KEY_MODE, "unknown") ?: "unknown"
    // With 120 events stored, appending one drops the oldest.
    val events = trimEvents(parseEvents(prefs.getString(KEY_EVENTS, "[]") ?: "[]") + stage)
    write(
      activeCallId = activeCallId,
      lastCallId = lastCallId,
      mode = mode,
      inProgress = prefs.getBoolean(KEY_IN_PROGRESS, false),
      previousRunLikelyCrashed = prefs.getBoolean(KEY_PREVIOUS_RUN_CRASHED, false),
      stage = stage,
      events = events,
    )
  }

  @Synchronized
  fun endClean(stage: String = "stop.clean") {
    // lastCallId still names the finished call after activeCallId is cleared below.
    val lastCallId = prefs.getString(KEY_LAST_CALL_ID, prefs.getString(KEY_ACTIVE_CALL_ID, null))
    val mode = prefs.getString(KEY_MODE, "unknown") ?: "unknown"
    val events = trimEvents(parseEvents(prefs.getString(KEY_EVENTS, "[]") ?: "[]") + stage)
    // Clearing both flags means the next beginCall reports no crash for this call.
    write(
      activeCallId = null,
      lastCallId = lastCallId,
      mode = mode,
      inProgress = false,
      previousRunLikelyCrashed = false,
      stage = stage,
      events = events,
    )
  }

  @Synchronized
  fun snapshot(): AndroidWebRTCBreadcrumbSnapshot {
    // Missing keys read as defaults, so a fresh install yields sequence 0, stage none, mode
    // unknown and no events.
    return AndroidWebRTCBreadcrumbSnapshot(
      activeCallId = prefs.getString(KEY_ACTIVE_CALL_ID, null),
      lastCallId = prefs.getString(KEY_LAST_CALL_ID, null),
      sequence = prefs.getLong(KEY_SEQUENCE, 0L),
      lastStage = prefs.getString(KEY_LAST_STAGE, "none") ?: "none",
      lastUpdatedAtMs = prefs.getLong(KEY_UPDATED_AT_MS, 0L),
      inProgress = prefs.getBoolean(KEY_IN_PROGRESS, false),
      previousRunLikelyCrashed = prefs.getBoolean(KEY_PREVIOUS_RUN_CRASHED, false),
      mode = prefs.getString(KEY_MODE, "unknown") ?: "unknown",
      events = parseEvents(prefs.getString(KEY_EVENTS, "[]") ?: "[]"),
    )
  }

  private fun write(
    activeCallId: String?,
    lastCallId: String?,
    mode: String,
    inProgress: Boolean,
    previousRunLikelyCrashed: Boolean,
    stage: String,
    events: List<String>,
  ) {
    // Starts at 1 on the first write and rises by one per write, so snapshots can be ordered.
    val sequence = prefs.getLong(KEY_SEQUENCE, 0L) + 1L
    // commit() writes to disk before returning, unlike apply(), so the record is stored even if
    // the process dies right after.
    prefs.edit()
      .putString(KEY_ACTIVE_CALL_ID, activeCallId)
      .putString(KEY_LAST_CALL_ID, lastCallId)
      .putString(KEY_MODE, safeStage(mode))
      .putBoolean(KEY_IN_PROGRESS, inProgress)
      .putBoolean(KEY_PREVIOUS_RUN_CRASHED, previousRunLikelyCrashed)
      .putString(KEY_LAST_STAGE, safeStage(stage))
      .putLong(KEY_SEQUENCE, sequence)
      .putLong(KEY_UPDATED_AT_MS, System.currentTimeMillis())
      .putString(KEY_EVENTS, JSONArray(events.map { event -> safeStage(event) }).toString())
      .commit()
  }

  private fun parseEvents(raw: String): List<String> {
    // Malformed JSON gives an empty list instead of throwing, so a corrupt value resets the
    // history.
    return runCatching {
      val array = JSONArray(raw)
      List(array.length()) { index -> safeStage(array.optString(index)) }
    }.getOrDefault(emptyList())
  }

  private fun trimEvents(events: List<String>): List<String> {
    return events.takeLast(MAX_EVENTS)
  }

  private fun safeValue(value: String?): String {
    // Null becomes unknown; otherwise the value is cut to 64 characters, then unsafe characters
    // are replaced, e.g. "a b/c" becomes "a_b_c".
    return value?.take(64)?.replace(unsafeChars, "_") ?: "unknown"
  }

  private fun safeStage(stage: String): String {
    // Truncation runs first, so results never exceed 96 characters.
    return stage.take(96).replace(unsafeChars, "_")
  }

  private companion object {
    const val KEY_ACTIVE_CALL_ID = "activeCallId"
    const val KEY_LAST_CALL_ID = "lastCallId"
    const val KEY_SEQUENCE = "sequence"
    const val KEY_LAST_STAGE = "lastStage"
    const val KEY_UPDATED_AT_MS = "updatedAtMs"
    const val KEY_IN_PROGRESS = "inProgress"
    const val KEY_PREVIOUS_RUN_CRASHED = "previousRunLikelyCrashed"
    const val KEY_MODE = "mode"
    const val KEY_EVENTS = "events"
    /**
     * trimEvents keeps only this many newest entries.
     */
    const val MAX_EVENTS = 120

    // Characters not matched here are replaced before values are stored.
    val unsafeChars = Regex("[^A-Za-z0-9._:-]")
  }
}
