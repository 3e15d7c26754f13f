/*
 * Collects app, call and controller state into a diagnostics snapshot and uploads it as a report,
 * either on request or automatically around calls. Call-end reports pass through an hourly cap and
 * a bounded list of reported call ids, then submit after a short delay posted to mainHandler. Live
 * logs are uploaded on a new thread. In both upload paths the result of the request reaches
 * onResult through mainHandler, while a missing session token calls onResult at once with
 * session_expired.
 */
package com.lorranex.android.data

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.lorranex.android.R
import com.lorranex.android.VaskABTestMode
import com.lorranex.android.diagnostics.VaskDiagnosticsSnapshot
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.network.VaskNodeSelector
import com.lorranex.android.ui.VaskDiagnosticsCategory
import com.lorranex.android.ui.VaskLiveLog
import org.json.JSONObject
import java.util.Locale

/**
 * Sends a call-start report unless auto diagnostics are off or the id is already recorded. It
 * neither records the id nor adds a timestamp, so it does not count toward the hourly cap and does
 * not block a later call-end report. Its result is discarded.
 */
internal fun VaskLocalDataStore.autoSubmitCallStartedDiagnostics(callId: String) {
    if (!callController.autoDiagnosticsEnabled) return
    if (callId in autoReportedCallIds) return
    submitDiagnosticsReport(
        category = VaskDiagnosticsCategory.Call,
        note = "Active call report",
    ) { _, _ -> }
}

internal fun VaskLocalDataStore.autoSubmitCallDiagnostics(callId: String, reason: String) {
    if (!callController.autoDiagnosticsEnabled) return
    if (callId in autoReportedCallIds) return
    // Rate limit: at most 10 automatic reports per hour, remembering the last 32 reported call ids.
    val now = System.currentTimeMillis()
    // Removes timestamps more than an hour old from the front. This relies on ascending order,
    // which holds because entries are only appended with the current time. At now=5_000_000, an
    // entry at 1_000_000 is removed and one at 2_000_000 is kept.
    while (autoReportTimestampsMs.isNotEmpty() && now - autoReportTimestampsMs.first() > 3_600_000L) {
        autoReportTimestampsMs.removeFirst()
    }
    // With ten reports already in the window the call is skipped, and its id is not recorded.
    if (autoReportTimestampsMs.size >= 10) return
    // The id is recorded before the delayed submit, so a second call for the same id during the
    // delay is stopped by the check above.
    autoReportedCallIds.addLast(callId)
    // Only the 32 newest ids are kept, so an id evicted here can be reported again.
    while (autoReportedCallIds.size > 32) autoReportedCallIds.removeFirst()
    autoReportTimestampsMs.addLast(now)
    // The snapshot is built inside submitDiagnosticsReport, so it reflects state 1.5 s after the
    // call ended, not state at this point.
    mainHandler.postDelayed({
        submitDiagnosticsReport(
            category = VaskDiagnosticsCategory.Call,
            note = "auto: call_end reason=$reason callId=$callId",
        ) { reportId, _ ->
            Log.d("VaskAutoDiag", "auto call report callId=${callId.take(8)} reason=$reason reportId=$reportId")
        }
    }, 1_500L)
}

/**
 * Builds the same payload used for submission but does not send it.
 */
internal fun VaskLocalDataStore.diagnosticsPreviewPayload(category: VaskDiagnosticsCategory): JSONObject =
    diagnosticsReporter.previewPayload(diagnosticsSnapshot(category))

internal fun VaskLocalDataStore.callDebugSummary(): String =
    callController.callDebugSummary()

/**
 * Uploads the live log lines as a general report and passes onResult either a report id or a
 * string resource id for the error.
 */
fun VaskLocalDataStore.submitLiveLogs(onResult: (String?, Int?) -> Unit) {
    val token = sessionToken() ?: return onResult(null, R.string.session_expired)
    Thread {
        // Keeps the newest 120,000 entries. The summary's count comes from a separate count()
        // call, so it can differ from the number of lines uploaded.
        val logLines = VaskLiveLog.snapshot().takeLast(120_000)
        val payload = JSONObject()
            .put("platform", "android")
            .put("category", "general")
            .put("title", "Live Logs")
            .put("summary", "Live logs upload (${VaskLiveLog.count()} lines)")
            .put("payload", JSONObject().put("liveLogs", logLines))
        // Any exception from the request is caught here and reported to the caller as call_failed.
        val result = runCatching {
            authenticatedJson("diagnostics/reports", "POST", token, payload)
        }
        mainHandler.post {
            result.onSuccess { response ->
                val reportId = response.optJSONObject("report")?.optString("id") ?: response.optString("id")
                onResult(reportId, null)
            }
            result.onFailure { onResult(null, R.string.call_failed) }
        }
    }.start()
}

/**
 * The snapshot is taken on the calling thread at call time. The reporter receives a sender lambda
 * that performs the request, and its completion is posted to mainHandler.
 */
internal fun VaskLocalDataStore.submitDiagnosticsReport(
    category: VaskDiagnosticsCategory,
    note: String,
    onResult: (String?, Int?) -> Unit,
) {
    val token = sessionToken() ?: return onResult(null, R.string.session_expired)
    diagnosticsReporter.submitReport(diagnosticsSnapshot(category), note, { payload ->
        // With the TURN debug region forced to "ru", send the report through the ru production node.
        val routeBase = if (callController.autoTurnDebugForcedRegion == "ru")
            // If no production node has region ru, routeBase stays null, the same as the default
            // route.
            VaskNodeSelector.productionNodes.firstOrNull { it.region == "ru" }?.apiBase
        else null
        authenticatedJson("diagnostics/reports", "POST", token, payload, routeBase)
    }) { reportId, errorRes -> mainHandler.post { onResult(reportId, errorRes) } }
}

/**
 * The selected call is looked up once and given to both the audio and WebRTC snapshots, so both
 * describe the same call. The translator snapshot's language, voice clone and enabled fields are
 * replaced with the store's preference values.
 */
internal fun VaskLocalDataStore.diagnosticsSnapshot(category: VaskDiagnosticsCategory): VaskDiagnosticsSnapshot {
    val selectedCall = callController.selectedCallForDiagnostics()
    val audioSnapshot = callController.audioSnapshotForDiagnostics(selectedCall)
    val webRTCSnapshot = callController.webRTCSnapshotForDiagnostics(selectedCall)
    val translatorSnapshot = callController.translatorSnapshotForDiagnostics().copy(
        targetLanguage = translatorOutputLanguage.value,
        voiceClone = translatorVoiceClone.value,
        enabledPref = translatorEnabled.value,
    )
    // The collections are copied with toList, so later changes to the store do not alter the
    // snapshot. Error resource ids are resolved to strings, and microphone permission is recorded
    // as granted or not_granted.
    return VaskDiagnosticsSnapshot(
        category = category,
        title = context.getString(category.titleRes),
        currentScreen = currentDiagnosticsRoute,
        profile = profile.value,
        currentDeviceId = currentDeviceId.value,
        publicKeyFingerprint = devicePublicKeyFingerprint(),
        privateKeyExists = devicePrivateKeyExists(),
        backendEnvironment = backendEnvironmentMode.value.name.lowercase(Locale.ROOT),
        abTestMode = VaskABTestMode.current(context).rawValue,
        apiBaseUrl = backendApiBaseUrl(),
        wsBaseUrl = backendWsBaseUrl(),
        sessionTokenExists = sessionTokenAvailable.value,
        realtimeConnected = realtimeClient.isConnected,
        lastApiPath = lastApiPath,
        lastApiStatusCode = lastApiStatusCode,
        lastApiError = lastApiError,
        contacts = contacts.toList(),
        chats = chats.toList(),
        vaults = vaults.toList(),
        messages = messages.toList(),
        calls = calls.toList(),
        selectedCall = selectedCall,
        incomingCallId = incomingCall.value?.id,
        activeCallId = activeCall.value?.id,
        contactsError = contactsErrorRes.value?.let { context.getString(it) },
        chatsError = chatsErrorRes.value?.let { context.getString(it) },
        messagesError = messagesErrorRes.value?.let { context.getString(it) },
        localError = localErrorRes.value?.let { context.getString(it) },
        lastContactLookupType = contactController.lastContactLookupType,
        lastContactAddStatus = contactController.lastContactAddStatus,
        lastMessageDiagnostics = messageController.lastMessageDiagnostics,
        lastAttachmentDiagnostics = attachmentController.lastAttachmentDiagnostics,
        lastCallSignalingState = callController.lastCallSignalingState,
        lastCallError = callController.lastCallError,
        lastCallActionState = callController.lastCallActionState,
        lastCallActionError = callController.lastCallActionError,
        lastCallActionCallId = callController.lastCallActionCallId,
        lastRealtimeCallEvent = callController.lastRealtimeCallEvent,
        lastVoicePermission = attachmentController.lastVoicePermission,
        lastVoiceRecordingDurationSeconds = attachmentController.lastVoiceRecordingDurationSeconds,
        lastVoiceUploadStatus = attachmentController.lastVoiceUploadStatus,
        lastVoicePlaybackStarted = attachmentController.lastVoicePlaybackStarted,
        lastVoicePlaybackError = attachmentController.lastVoicePlaybackError,
        callStatus = callStatusRes.value?.let { context.getString(it) },
        callMuted = callMuted.value,
        callSpeakerEnabled = callSpeakerEnabled.value,
        audioPermission = if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "granted" else "not_granted",
        messengerRuntimeDiagnostics = VaskMessengerRuntimeDiagnosticsStore.snapshot(context),
        audioSnapshot = audioSnapshot,
        webRTCSnapshot = webRTCSnapshot,
        translatorSnapshot = translatorSnapshot,
    )
}
