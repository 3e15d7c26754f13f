/*
 * Builds a nested JSON diagnostics report from a VaskDiagnosticsSnapshot and either returns it for
 * preview or posts it through a caller-supplied function. Both paths go through
 * diagnosticsPayload, which builds every section up front from the snapshot, Build and the system
 * display metrics. It then attaches only the sections that match the snapshot's category.
 * submitReport wraps that payload in an envelope, sends it on a new background thread and maps any
 * failure to a string resource id. The class holds no state, so each call reads the snapshot
 * afresh and stamps its own creation time.
 */
package com.lorranex.android.diagnostics

import android.content.res.Resources
import android.os.Build
import android.util.Log
import com.lorranex.android.R
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.network.VaskHttpException
import com.lorranex.android.translator.VaskDirectTranslator
import com.lorranex.android.ui.VaskDiagnosticsCategory
import com.lorranex.android.ui.firstHttpUrl
import com.lorranex.android.ui.toFilePath
import com.lorranex.android.ui.vaskDiagnosticsLinkPreviewType
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so one instance can serve any number of previews and submissions.
 */
class VaskDiagnosticsReporter {
  /**
   * Returns the same structure that submitReport sends under "payload", built on the calling
   * thread. The builder reads the clock, display metrics and avatar files at call time, so a later
   * submission can differ from this preview, at least in createdAt.
   */
  fun previewPayload(snapshot: VaskDiagnosticsSnapshot): JSONObject {
    val payload = diagnosticsPayload(snapshot)
    return payload
  }

  /**
   * submitJson performs the blocking request and returns the parsed response. onResult receives
   * either a report id with a null error, or a null id with an error resource. When the response's
   * report has no usable id, both values are null. onResult runs on the worker thread, so the
   * caller must post any UI work back itself.
   */
  fun submitReport(
    snapshot: VaskDiagnosticsSnapshot,
    note: String,
    submitJson: (JSONObject) -> JSONObject,
    onResult: (reportId: String?, errorStringRes: Int?) -> Unit
  ) {
    // Each call starts one plain thread that is not tracked, so a submission cannot be cancelled
    // and nothing limits how many run at once.
    Thread {
      // runCatching turns every Throwable from building, sending or parsing into a failed Result,
      // so onResult is still reached when any of those steps throws.
      val result = runCatching {
        // A whitespace-only note becomes blank after trimming and is then dropped from the
        // envelope.
        val trimmedNote = note.trim()
        // The envelope repeats the build metadata literals that diagnosticsPayload also writes at
        // the payload's top level, so both sets have to be edited together. With org.json, putting
        // null removes the key, so a blank note leaves "summary" absent rather than null.
        val body = JSONObject()
          .put("platform", "android")
          .put("appVersion", "0.2.14")
          .put("appBuild", "2790")
          .put("appCommit", "c5e2bcc1")
          .put("buildConfiguration", "release")
          .put("callLab", false)
          .put("backendEnvironment", snapshot.backendEnvironment)
          .put("baseUrl", snapshot.apiBaseUrl)
          .put("category", snapshot.category.wireValue)
          .put("title", snapshot.title)
          .put("summary", trimmedNote.ifBlank { null })
          .put("payload", diagnosticsPayload(snapshot))
        // getJSONObject throws JSONException when the response has no "report" key or its value is
        // not an object. That lands in the failure branch and is reported with the generic
        // send-failure message.
        val report = submitJson(body).getJSONObject("report")
        // optString yields an empty string for a missing id, and takeIf turns that into null. For
        // example, a response of {"report":{}} succeeds with a null id.
        report.optString("id").takeIf { it.isNotBlank() }
      }
      // This block runs only on failure; on success exceptionOrNull is null, and so is
      // errorStringRes.
      val errorStringRes = result.exceptionOrNull()?.let {
        // Any throwable that is not a VaskHttpException leaves status, url and body null, which
        // selects the generic message below.
        val http = it as? VaskHttpException
        val status = http?.statusCode
        val url = http?.requestUrl
        // Only the first 200 characters of the response body are logged, which keeps a large error
        // page out of logcat.
        val body = http?.responseBody?.take(200)
        Log.w(
          "VaskDiagnostics",
          "Submit failed: status=$status url=$url body=$body",
          it
        )
        // status is nullable. A null status and any code other than the two listed, such as 500,
        // fall to the generic message. 401 maps to the session-expired text and 404 to the
        // endpoint-not-found text.
        when (status) {
          401 -> R.string.session_expired
          404 -> R.string.diagnostics_endpoint_not_found
          else -> R.string.failed_to_send_diagnostics_report
        }
      }
      // getOrNull gives the report id on success (which may itself be null) and null on failure.
      onResult(result.getOrNull(), errorStringRes)
    }.start()
  }

  /**
   * Every section below is built for all categories, and only the branches at the end decide which
   * ones are attached. A new section therefore needs both a builder and an attach step. The avatar
   * count reads the file system on the calling thread.
   */
  private fun diagnosticsPayload(snapshot: VaskDiagnosticsSnapshot): JSONObject {
    // The first chat in the snapshot is treated as the active chat. With no chats, chat and
    // contact are null, messages is empty, and the chat-derived keys drop out.
    val chat = snapshot.chats.firstOrNull()
    // The contact is the one whose id equals the chat's contactId. If none matches, contact is
    // null and the message section loses its peer fallbacks.
    val contact = chat?.let { current -> snapshot.contacts.firstOrNull { it.id == current.contactId } }
    // orEmpty keeps messages a list, so messageCount is 0 rather than missing when there is no
    // active chat.
    val messages = chat?.let { current -> snapshot.messages.filter { it.chatId == current.id } }.orEmpty()
    // Most recent link found in the active chat
    val lastLinkedText = messages
      .asReversed()
      .mapNotNull { it.text?.firstHttpUrl() }
      .firstOrNull()
    // Unlike messages above, this scans every message in the snapshot across all chats for any
    // attachment or audio reference.
    val attachmentMessages = snapshot.messages.filter { it.attachmentId != null || it.attachmentLocalUri != null || it.audioLocalUri != null }
    val audioSnapshot = snapshot.audioSnapshot
    val webRTCSnapshot = snapshot.webRTCSnapshot
    // The breadcrumbs are written twice with identical keys: inside callWebRTC for the Call
    // category, and as callWebRTCBreadcrumbs for General.
    val breadcrumbs = webRTCSnapshot.breadcrumbs

    // Throughout this builder a null passed to put removes the key, so an absent field means null
    // rather than false or empty.
    val user = JSONObject()
      .put("id", snapshot.profile.id)
      .put("handle", snapshot.profile.handle)
      .put("vaskId", snapshot.profile.vaskId)
      .put("role", snapshot.profile.role)

    // Screen size and density come from Resources.getSystem(), the system-wide display metrics
    // rather than an activity's configuration. screenPx is width then height, for example
    // "1080x2400".
    val device = JSONObject()
      .put("currentDeviceId", snapshot.currentDeviceId)
      .put("publicKeyFingerprint", snapshot.publicKeyFingerprint)
      .put("privateKeyExistsLocally", snapshot.privateKeyExists)
      .put("model", Build.MODEL)
      .put("manufacturer", Build.MANUFACTURER)
      .put("androidVersion", Build.VERSION.RELEASE)
      .put("sdk", Build.VERSION.SDK_INT)
      .put("screenPx", "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}")
      .put("densityDpi", Resources.getSystem().displayMetrics.densityDpi)
      .put("density", Resources.getSystem().displayMetrics.density)

    // abTestModeActive is true for every mode other than exactly "none", including a null mode,
    // because null != "none" holds.
    val backend = JSONObject()
      .put("environment", snapshot.backendEnvironment)
      .put("abTestMode", snapshot.abTestMode)
      .put("abTestModeActive", snapshot.abTestMode != "none")
      .put("apiBaseUrl", snapshot.apiBaseUrl)
      .put("wsBaseUrl", snapshot.wsBaseUrl)
      .put("sessionTokenExists", snapshot.sessionTokenExists)
      .put("realtimeConnected", snapshot.realtimeConnected)
      .put("lastApiPath", snapshot.lastApiPath)
      .put("lastApiStatusCode", snapshot.lastApiStatusCode)
      .put("lastApiError", snapshot.lastApiError)

    // The three kind counts cover all chats. attachmentsWithLocalCache counts only messages with a
    // local attachment or audio URI, so a message with just a remote attachmentId is left out of
    // it.
    val counts = JSONObject()
      .put("contacts", snapshot.contacts.size)
      .put("chats", snapshot.chats.size)
      .put("vaults", snapshot.vaults.size)
      .put("messages", snapshot.messages.size)
      .put("calls", snapshot.calls.size)
      .put("imageAttachments", snapshot.messages.count { it.kind == VaskMessageKind.Image })
      .put("fileAttachments", snapshot.messages.count { it.kind == VaskMessageKind.File })
      .put("voiceMessages", snapshot.messages.count { it.kind == VaskMessageKind.Audio })
      .put("attachmentsWithLocalCache", attachmentMessages.count { it.attachmentLocalUri != null || it.audioLocalUri != null })

    // This minimal active state carries only the chat id.
    val activeState = JSONObject()
      .put("activeChatId", chat?.id)

    // Per-area error strings from the snapshot; a null error leaves its key absent.
    val errors = JSONObject()
      .put("contacts", snapshot.contactsError)
      .put("chats", snapshot.chatsError)
      .put("messages", snapshot.messagesError)
      .put("local", snapshot.localError)

    // avatarVisibleCandidateCount counts a contact only if its local URI converts to a file path
    // and that file exists right now. It can therefore be lower than avatarLocalCachePresentCount
    // when cached files are gone. avatarDownloadFailures is always the literal "unknown".
    val contacts = JSONObject()
      .put("count", snapshot.contacts.size)
      .put("lastLookupType", snapshot.lastContactLookupType)
      .put("lastAddStatus", snapshot.lastContactAddStatus)
      .put("avatarUrlPresentCount", snapshot.contacts.count { !it.avatarUrl.isNullOrBlank() })
      .put("avatarLocalCachePresentCount", snapshot.contacts.count { !it.avatarLocalUri.isNullOrBlank() })
      .put(
        "avatarVisibleCandidateCount",
        snapshot.contacts.count { contact -> contact.avatarLocalUri?.toFilePath()?.let { File(it).exists() } == true }
      )
      .put("avatarDownloadFailures", "unknown")

    // A flat copy of the messenger runtime flags, attached to every report whatever its category.
    val messengerRuntime = JSONObject()
      .put("firebaseConfigured", snapshot.messengerRuntimeDiagnostics.firebaseConfigured)
      .put("fcmTokenRefreshReceived", snapshot.messengerRuntimeDiagnostics.fcmTokenRefreshReceived)
      .put("fcmTokenUploadAttempted", snapshot.messengerRuntimeDiagnostics.fcmTokenUploadAttempted)
      .put("fcmTokenUploadSucceeded", snapshot.messengerRuntimeDiagnostics.fcmTokenUploadSucceeded)
      .put("fcmTokenUploadFailedReasonBucket", snapshot.messengerRuntimeDiagnostics.fcmTokenUploadFailedReasonBucket)
      .put("incomingCallPushReceived", snapshot.messengerRuntimeDiagnostics.incomingCallPushReceived)
      .put("incomingCallNotificationShown", snapshot.messengerRuntimeDiagnostics.incomingCallNotificationShown)
      .put("fullScreenIntentShown", snapshot.messengerRuntimeDiagnostics.fullScreenIntentShown)
      .put("answerActionReceived", snapshot.messengerRuntimeDiagnostics.answerActionReceived)
      .put("declineActionReceived", snapshot.messengerRuntimeDiagnostics.declineActionReceived)
      .put("callConnectedAfterAnswer", snapshot.messengerRuntimeDiagnostics.callConnectedAfterAnswer)
      .put("microphoneStartedBeforeAnswer", snapshot.messengerRuntimeDiagnostics.microphoneStartedBeforeAnswer)
      .put("cameraStartedBeforeAnswer", snapshot.messengerRuntimeDiagnostics.cameraStartedBeforeAnswer)
      .put("messagePushReceived", snapshot.messengerRuntimeDiagnostics.messagePushReceived)
      .put("messageNotificationShown", snapshot.messengerRuntimeDiagnostics.messageNotificationShown)
      .put("notificationPermissionGranted", snapshot.messengerRuntimeDiagnostics.notificationPermissionGranted)
      .put("appWasLocked", snapshot.messengerRuntimeDiagnostics.appWasLocked)
      .put("appWasBackgrounded", snapshot.messengerRuntimeDiagnostics.appWasBackgrounded)
      .put("lastUpdatedAt", snapshot.messengerRuntimeDiagnostics.lastUpdatedAt)

    // linkPreviewType is derived from the newest URL found in the active chat's messages, or is
    // "none" when no message text contains one. The three videoPreview keys hold fixed literals,
    // not snapshot values.
    val activeChat = JSONObject()
      .put("chatId", chat?.id)
      .put("contactId", chat?.contactId)
      .put("messageCount", messages.size)
      .put("linkPreviewType", lastLinkedText?.vaskDiagnosticsLinkPreviewType() ?: "none")
      .put("videoPreviewAutoplayAttempted", "false")
      .put("videoPreviewAutoplaySucceeded", "unknown")
      .put("videoPreviewError", "")

    // The chat and peer fields prefer the lastMessageDiagnostics values and fall back to the
    // active chat and its contact only when those are null. chatIdPresent is true if either source
    // has a chat. Keys such as "chatList.unreadCountComputed" are flat keys containing a dot, not
    // nested objects.
    val message = JSONObject()
      .put("chatIdPresent", snapshot.lastMessageDiagnostics.chatId != null || chat != null)
      .put("chatId", snapshot.lastMessageDiagnostics.chatId ?: chat?.id)
      .put("peerUserId", snapshot.lastMessageDiagnostics.peerUserId ?: contact?.targetUserId)
      .put("peerHandle", snapshot.lastMessageDiagnostics.peerHandle ?: contact?.handle)
      .put("ownPublicKeyRegistered", snapshot.lastMessageDiagnostics.ownPublicKeyRegistered)
      .put("recipientDeviceKeyCount", snapshot.lastMessageDiagnostics.recipientDeviceKeyCount)
      .put("encryptionStage", snapshot.lastMessageDiagnostics.encryptionStage)
      .put("postStatus", snapshot.lastMessageDiagnostics.postStatus)
      .put("decodeStage", snapshot.lastMessageDiagnostics.decodeStage)
      .put("messageReceiptServerAckSeen", snapshot.lastMessageDiagnostics.messageReceiptServerAckSeen)
      .put("messageReceiptDeliveredSeen", snapshot.lastMessageDiagnostics.messageReceiptDeliveredSeen)
      .put("messageReceiptReadSeen", snapshot.lastMessageDiagnostics.messageReceiptReadSeen)
      .put("messageReceiptRenderedState", snapshot.lastMessageDiagnostics.messageReceiptRenderedState)
      .put("messageReceiptUpdatedFromRealtime", snapshot.lastMessageDiagnostics.messageReceiptUpdatedFromRealtime)
      .put("messageReceiptUpdatedFromInitialFetch", snapshot.lastMessageDiagnostics.messageReceiptUpdatedFromInitialFetch)
      .put("chatList.unreadCountComputed", snapshot.lastMessageDiagnostics.chatListUnreadCountComputed)
      .put("chatList.unreadBadgeVisible", snapshot.lastMessageDiagnostics.chatListUnreadBadgeVisible)
      .put("chatList.latestMessagePreviewUpdated", snapshot.lastMessageDiagnostics.chatListLatestMessagePreviewUpdated)
      .put("chatList.latestMessageTimeVisible", snapshot.lastMessageDiagnostics.chatListLatestMessageTimeVisible)
      .put("chatList.chatMovedToTop", snapshot.lastMessageDiagnostics.chatListChatMovedToTop)
      .put("chatList.unreadClearedOnOpen", snapshot.lastMessageDiagnostics.chatListUnreadClearedOnOpen)
      .put("chatScroll.openedAtLatest", snapshot.lastMessageDiagnostics.chatScrollOpenedAtLatest)
      .put("chatScroll.autoScrolledOnIncoming", snapshot.lastMessageDiagnostics.chatScrollAutoScrolledOnIncoming)
      .put("chatScroll.autoScrolledOnSend", snapshot.lastMessageDiagnostics.chatScrollAutoScrolledOnSend)
      .put("chatScroll.userWasNearBottom", snapshot.lastMessageDiagnostics.chatScrollUserWasNearBottom)
      .put("chatScroll.newMessagesIndicatorShown", snapshot.lastMessageDiagnostics.chatScrollNewMessagesIndicatorShown)
      .put("lastMarkRead.at", snapshot.lastMessageDiagnostics.lastMarkReadAt)
      .put("lastMarkRead.chatId", snapshot.lastMessageDiagnostics.lastMarkReadChatId)
      .put("lastMarkRead.unreadCount", snapshot.lastMessageDiagnostics.lastMarkReadUnreadCount)
      .put("lastMarkRead.sendStatus", snapshot.lastMessageDiagnostics.lastMarkReadSendStatus)
      .put("lastMarkRead.error", snapshot.lastMessageDiagnostics.lastMarkReadError)
      .put("realtimeConnected", snapshot.realtimeConnected)
      .put("lastSanitizedError", snapshot.lastMessageDiagnostics.lastError ?: snapshot.messagesError)

    // Only whether a selected name exists is sent, never the name itself.
    val attachment = JSONObject()
      .put("selectedMimeType", snapshot.lastAttachmentDiagnostics.selectedMimeType)
      .put("selectedSizeBytes", snapshot.lastAttachmentDiagnostics.selectedSizeBytes)
      .put("selectedNamePresent", snapshot.lastAttachmentDiagnostics.selectedName != null)
      .put("uploadStatus", snapshot.lastAttachmentDiagnostics.uploadStatus)
      .put("backendAttachmentKind", snapshot.lastAttachmentDiagnostics.backendAttachmentKind)
      .put("backendContentType", snapshot.lastAttachmentDiagnostics.backendContentType)
      .put("downloadStatus", snapshot.lastAttachmentDiagnostics.downloadStatus)
      .put("previewPlaybackStatus", snapshot.lastAttachmentDiagnostics.previewPlaybackStatus)
      .put("lastError", snapshot.lastAttachmentDiagnostics.lastError)

    // Mixes the snapshot's top-level voice fields with the voiceRecorder fields kept inside
    // lastAttachmentDiagnostics.
    val voiceMessage = JSONObject()
      .put("recordingPermission", snapshot.lastVoicePermission)
      .put("recordingDurationSeconds", snapshot.lastVoiceRecordingDurationSeconds)
      .put("uploadStatus", snapshot.lastVoiceUploadStatus)
      .put("playbackStarted", snapshot.lastVoicePlaybackStarted)
      .put("playbackError", snapshot.lastVoicePlaybackError)
      .put("recordingStarted", snapshot.lastAttachmentDiagnostics.voiceRecorderRecordingStarted)
      .put("amplitudeUpdatesCount", snapshot.lastAttachmentDiagnostics.voiceRecorderAmplitudeUpdatesCount)
      .put("lastAmplitudeBucket", snapshot.lastAttachmentDiagnostics.voiceRecorderLastAmplitudeBucket)
      .put("waveformVisible", snapshot.lastAttachmentDiagnostics.voiceRecorderWaveformVisible)
      .put("permissionDenied", snapshot.lastAttachmentDiagnostics.voiceRecorderPermissionDenied)
      .put("recordingStopped", snapshot.lastAttachmentDiagnostics.voiceRecorderRecordingStopped)
      .put("sent", snapshot.lastAttachmentDiagnostics.voiceRecorderSent)

    // Sent under "activeState" for the Call category in place of the minimal object above.
    val activeStatePayload = JSONObject()
      .put("activeChatId", chat?.id)
      .put("incomingCallId", snapshot.incomingCallId)
      .put("activeCallId", snapshot.activeCallId)
      .put("callStatus", snapshot.callStatus)
      .put("callMuted", snapshot.callMuted)
      .put("speakerEnabled", snapshot.callSpeakerEnabled)

    val selectedCall = snapshot.selectedCall
    // With no selected call, every selectedCall field drops out. remoteNameAvailable is then
    // false, because the null-safe call yields null and isNullOrBlank is true for it.
    val callPayload = JSONObject()
      .put("callId", selectedCall?.id)
      .put("mediaType", selectedCall?.mediaType)
      .put("status", selectedCall?.status?.name)
      .put("callerUserId", selectedCall?.callerUserId)
      .put("calleeUserId", selectedCall?.calleeUserId)
      .put("signalingState", snapshot.lastCallSignalingState)
      .put("lastActionState", snapshot.lastCallActionState)
      .put("lastActionError", snapshot.lastCallActionError)
      .put("lastActionCallId", snapshot.lastCallActionCallId)
      .put("lastRealtimeEvent", snapshot.lastRealtimeCallEvent)
      .put("webSocketConnected", snapshot.realtimeConnected)
      .put("audioPermission", snapshot.audioPermission)
      .put(
        "transportMode",
        when {
          // The branch order matters: a running WebRTC session wins even when raw audio capture is
          // also flagged. For example, running false with captureStarted true gives
          // "pcm_fallback_debug", and all three flags false give "idle".
          webRTCSnapshot.running -> "webrtc-dtls-srtp"
          audioSnapshot.captureStarted || audioSnapshot.playbackStarted -> "pcm_fallback_debug"
          else -> "idle"
        }
      )
      .put("boundCallId", audioSnapshot.boundCallId)
      .put("captureStarted", audioSnapshot.captureStarted)
      .put("playbackStarted", audioSnapshot.playbackStarted)
      .put("outgoingFramesCount", audioSnapshot.outgoingFramesCount)
      .put("incomingFramesCount", audioSnapshot.incomingFramesCount)
      .put("lastAudioError", audioSnapshot.lastAudioError)
      .put("lastCallError", snapshot.lastCallError)
      .put("remoteNameAvailable", !selectedCall?.remoteDisplayName(snapshot.profile.id).isNullOrBlank())

    // Unlike the transportMode in callPayload, this one only separates running from not running.
    // The three video offer and answer keys turn null into the string "null", so those keys are
    // always present while other null fields are dropped. relayUsed repeats productionRelayUsed.
    val callWebRTC = JSONObject()
      .put("implementationStatus", if (webRTCSnapshot.running) "running" else "available_not_running")
      .put("transportMode", if (webRTCSnapshot.running) "webrtc-dtls-srtp" else "idle_or_debug_fallback")
      .put("boundCallId", webRTCSnapshot.boundCallId)
      .put("role", webRTCSnapshot.role)
      .put("signalingState", webRTCSnapshot.signalingState)
      .put("iceGatheringState", webRTCSnapshot.iceGatheringState)
      .put("iceConnectionState", webRTCSnapshot.iceConnectionState)
      .put("peerConnectionState", webRTCSnapshot.peerConnectionState)
      .put("localAudioTrackEnabled", webRTCSnapshot.localAudioTrackEnabled)
      .put("remoteAudioTrackReceived", webRTCSnapshot.remoteAudioTrackReceived)
      .put("audioFocusGranted", webRTCSnapshot.audioFocusGranted)
      .put("videoEnabled", webRTCSnapshot.videoEnabled)
      .put("cameraPermission", webRTCSnapshot.cameraPermission)
      .put("localVideoTrackEnabled", webRTCSnapshot.localVideoTrackEnabled)
      .put("videoTrackAddedAtOffer", webRTCSnapshot.videoTrackAddedAtOffer?.toString() ?: "null")
      .put("answerVideoSections", webRTCSnapshot.answerVideoSections ?: "null")
      .put("videoTransceiverDirsAtAnswer", webRTCSnapshot.videoTransceiverDirsAtAnswer ?: "null")
      .put("remoteVideoTrackReceived", webRTCSnapshot.remoteVideoTrackReceived)
      .put("firstRemoteFrameReceived", webRTCSnapshot.firstRemoteFrameReceived)
      .put("remoteFrameCount", webRTCSnapshot.remoteFrameCount)
      .put("remoteLastFrameAtMs", webRTCSnapshot.remoteLastFrameAtMs)
      .put("remoteFrameStallCount", webRTCSnapshot.remoteFrameStallCount)
      .put("remoteVideoTimedOut", webRTCSnapshot.remoteVideoTimedOut)
      .put("selectedCamera", webRTCSnapshot.selectedCamera)
      .put("selectedCandidateType", webRTCSnapshot.selectedCandidateType)
      .put("selectedCandidateProtocol", webRTCSnapshot.selectedCandidateProtocol)
      .put("iceTransportPolicy", webRTCSnapshot.iceTransportPolicy)
      .put("productionRelayRequired", webRTCSnapshot.productionRelayRequired)
      .put("productionRelayUsed", webRTCSnapshot.productionRelayUsed)
      .put("relayUsed", webRTCSnapshot.productionRelayUsed)
      .put("requestedRelayRegion", webRTCSnapshot.requestedRelayRegion)
      .put("relayRegion", webRTCSnapshot.relayRegion)
      .put("selectedTurnHost", webRTCSnapshot.selectedTurnHost)
      .put("rttMsCurrent", webRTCSnapshot.rttMsCurrent)
      .put("rttMinMs", webRTCSnapshot.rttMinMs)
      .put("rttMaxMs", webRTCSnapshot.rttMaxMs)
      .put("rttAvgMs", webRTCSnapshot.rttAvgMs)
      .put("rttSampleCount", webRTCSnapshot.rttSampleCount)
      .put("audioJitterMs", webRTCSnapshot.audioJitterMs)
      .put("audioPacketsLost", webRTCSnapshot.audioPacketsLost)
      .put("androidAutoTurnEnabled", webRTCSnapshot.androidAutoTurnEnabled)
      .put("androidAutoTurnUseCache", webRTCSnapshot.androidAutoTurnUseCache)
      .put("androidTurnCacheRegion", webRTCSnapshot.androidTurnCacheRegion)
      .put("androidTurnFallbackRegion", webRTCSnapshot.androidTurnFallbackRegion)
      .put("androidTurnSelectionSource", webRTCSnapshot.androidTurnSelectionSource)
      .put("androidAutoTurnUsedCache", webRTCSnapshot.androidAutoTurnUsedCache)
      .put("androidSelectedRelayRegion", webRTCSnapshot.androidSelectedRelayRegion)
      .put("androidSelectedCandidatePairProtocol", webRTCSnapshot.androidSelectedCandidatePairProtocol)
      .put("androidTurnCacheUpdated", webRTCSnapshot.androidTurnCacheUpdated)
      .put("androidTurnCacheInvalidated", webRTCSnapshot.androidTurnCacheInvalidated)
      .put("androidTurnSelectionError", webRTCSnapshot.androidTurnSelectionError)
      .put("androidAutoTurnRttUsMs", webRTCSnapshot.androidAutoTurnRttUsMs)
      .put("androidAutoTurnRttEuMs", webRTCSnapshot.androidAutoTurnRttEuMs)
      .put("outboundAudioPacketsSent", webRTCSnapshot.outboundAudioPacketsSent)
      .put("inboundAudioPacketsReceived", webRTCSnapshot.inboundAudioPacketsReceived)
      .put("outboundAudioBytesSent", webRTCSnapshot.outboundAudioBytesSent)
      .put("inboundAudioBytesReceived", webRTCSnapshot.inboundAudioBytesReceived)
      .put("outboundVideoPacketsSent", webRTCSnapshot.outboundVideoPacketsSent)
      .put("inboundVideoPacketsReceived", webRTCSnapshot.inboundVideoPacketsReceived)
      .put("outboundVideoBytesSent", webRTCSnapshot.outboundVideoBytesSent)
      .put("inboundVideoBytesReceived", webRTCSnapshot.inboundVideoBytesReceived)
      .put("outboundVideoFramesEncoded", webRTCSnapshot.outboundVideoFramesEncoded)
      .put("inboundVideoFramesDecoded", webRTCSnapshot.inboundVideoFramesDecoded)
      .put("statsPollCount", webRTCSnapshot.statsPollCount)
      .put(
        "screenShare",
        JSONObject()
          .put("screenSharing", webRTCSnapshot.screenSharing)
          .put("permissionState", webRTCSnapshot.screenSharePermissionState)
          .put("foregroundServiceStarted", webRTCSnapshot.screenShareForegroundServiceStarted)
          .put("foregroundServiceType", webRTCSnapshot.screenShareForegroundServiceType)
          .put("foregroundServiceError", webRTCSnapshot.screenShareForegroundServiceError)
          .put("projectionStarted", webRTCSnapshot.screenShareProjectionStarted)
          .put("projectionErrorCode", webRTCSnapshot.screenShareProjectionErrorCode)
          .put("frameCount", webRTCSnapshot.screenShareFrameCount)
          .put("firstFrameAtMs", webRTCSnapshot.screenShareFirstFrameAtMs)
          .put("lastFrameAtMs", webRTCSnapshot.screenShareLastFrameAtMs)
          .put("outboundFramesEncoded", webRTCSnapshot.screenShareOutboundFramesEncoded)
          .put("outboundPacketsSent", webRTCSnapshot.screenShareOutboundPacketsSent)
          .put("outboundBytesSent", webRTCSnapshot.screenShareOutboundBytesSent)
          .put("audioRouteBefore", webRTCSnapshot.screenShareAudioRouteBefore)
          .put("audioRouteDuring", webRTCSnapshot.screenShareAudioRouteDuring)
          .put("audioRouteAfter", webRTCSnapshot.screenShareAudioRouteAfter)
          .put("autoSpeakerEnabled", webRTCSnapshot.screenShareAutoSpeakerEnabled)
          .put("audioRouteUserChangedDuringShare", webRTCSnapshot.screenShareAudioRouteUserChangedDuringShare)
          .put("audioRouteRestoreResult", webRTCSnapshot.screenShareAudioRouteRestoreResult)
          .put("lastError", webRTCSnapshot.screenShareLastError)
      )
      .put("fallbackReason", webRTCSnapshot.fallbackReason)
      .put("callOutcome", webRTCSnapshot.callOutcome)
      .put("callOutcomeReason", webRTCSnapshot.callOutcomeReason)
      .put("lastWebRTCError", webRTCSnapshot.lastError)
      .put("breadcrumbs", JSONObject().apply {
        // The breadcrumb fields are copied one by one, and the same keys are repeated in the
        // General branch, so a new breadcrumb field has to be added in both blocks.
        put("activeCallId", breadcrumbs.activeCallId)
        put("lastCallId", breadcrumbs.lastCallId)
        put("sequence", breadcrumbs.sequence)
        put("lastStage", breadcrumbs.lastStage)
        put("lastUpdatedAtMs", breadcrumbs.lastUpdatedAtMs)
        put("inProgress", breadcrumbs.inProgress)
        put("previousRunLikelyCrashed", breadcrumbs.previousRunLikelyCrashed)
        put("mode", breadcrumbs.mode)
        // events is wrapped in a JSONArray so the collection is written as a JSON array.
        put("events", JSONArray(breadcrumbs.events))
      })

    // Nullable translator fields use JSONObject.NULL instead of null, so these keys stay in the
    // object with a JSON null value rather than being removed.
    val callTranslator = JSONObject()
      .put("state", snapshot.translatorSnapshot.state)
      .put("providerId", snapshot.translatorSnapshot.providerId ?: JSONObject.NULL)
      .put("defaultProvider", snapshot.translatorSnapshot.defaultProvider ?: JSONObject.NULL)
      .put("targetLanguage", snapshot.translatorSnapshot.targetLanguage ?: JSONObject.NULL)
      .put("voiceClone", snapshot.translatorSnapshot.voiceClone)
      .put("enabledPref", snapshot.translatorSnapshot.enabledPref)
      .put("error", snapshot.translatorSnapshot.error ?: JSONObject.NULL)
      .put("requestedByMe", snapshot.translatorSnapshot.requestedByMe)
      .put("incomingRequest", snapshot.translatorSnapshot.incomingRequest)
      .put("pushToTranslateActive", snapshot.translatorSnapshot.pushToTranslateActive)
      .put("utteranceState", snapshot.translatorSnapshot.utteranceState ?: JSONObject.NULL)
      .put("translatedPlaybackActive", snapshot.translatorSnapshot.translatedPlaybackActive)
      .put("translatedFramesCount", snapshot.translatorSnapshot.translatedFramesCount)
      .put("audioRoutingMode", snapshot.translatorSnapshot.audioRoutingMode)

    // createdAt is Instant.toString(), an ISO-8601 UTC timestamp taken when this method runs. The
    // sections attached here go into every report regardless of category.
    val payload = JSONObject()
      .put("category", snapshot.category.wireValue)
      .put("createdAt", Instant.now().toString())
      .put("platform", "android")
      .put("appVersion", "0.2.14")
      .put("appBuild", "2790")
      .put("appCommit", "c5e2bcc1")
      .put("buildConfiguration", "release")
      .put("callLab", false)
      .put("currentScreen", snapshot.currentScreen)
      .put("user", user)
      .put("device", device)
      .put("backend", backend)
      .put("counts", counts)
      .put("activeState", activeState)
      .put("recentErrors", errors)
      .put("contacts", contacts)
      .put("messengerRuntime", messengerRuntime)

    // activeChat is attached for Message, Attachment and General, but not for Call.
    if (snapshot.category == VaskDiagnosticsCategory.Message ||
      snapshot.category == VaskDiagnosticsCategory.Attachment ||
      snapshot.category == VaskDiagnosticsCategory.General
    ) {
      payload.put("activeChat", activeChat)
    }

    // Categories without their own branch fall to else and get only the base sections and
    // standaloneTranslator.
    when (snapshot.category) {
      VaskDiagnosticsCategory.Message -> {
        payload.put("message", message)
      }
      VaskDiagnosticsCategory.Attachment -> {
        payload.put("attachment", attachment)
        payload.put("voiceMessage", voiceMessage)
      }
      VaskDiagnosticsCategory.Call -> {
        // Replaces the basic active state with the call-specific one
        payload.put("activeState", activeStatePayload)
        // callPayload, callWebRTC and callTranslator are attached only here, even though they are
        // built for every report.
        payload.put("call", callPayload)
        payload.put("callWebRTC", callWebRTC)
        payload.put("callTranslator", callTranslator)
      }
      VaskDiagnosticsCategory.General -> {
        // Each summary picks the first non-null stage. For messages the order is encryptionStage,
        // then postStatus, then decodeStage; for attachments it is downloadStatus, then
        // uploadStatus. The call summary prefers the WebRTC error over lastCallError.
        val latestSummaries = JSONObject()
          .put(
            "message",
            JSONObject()
              .put("lastError", snapshot.messagesError)
              .put("lastStage", snapshot.lastMessageDiagnostics.encryptionStage ?: snapshot.lastMessageDiagnostics.postStatus ?: snapshot.lastMessageDiagnostics.decodeStage)
          )
          .put(
            "call",
            JSONObject()
              .put("lastKnownCallIdPresent", if (selectedCall == null) "no" else "yes")
              .put("lastKnownCallStatus", selectedCall?.status?.name)
              .put("lastError", webRTCSnapshot.lastError ?: snapshot.lastCallError)
              .put("webRTCLastBreadcrumbStage", breadcrumbs.lastStage)
              .put("webRTCPreviousRunLikelyCrashed", breadcrumbs.previousRunLikelyCrashed)
              .put("webRTCBreadcrumbCallId", breadcrumbs.lastCallId)
          )
          .put(
            "attachment",
            JSONObject()
              .put("lastStage", snapshot.lastAttachmentDiagnostics.downloadStatus ?: snapshot.lastAttachmentDiagnostics.uploadStatus)
              .put("lastError", snapshot.lastAttachmentDiagnostics.lastError)
          )
        payload.put("latestSummaries", latestSummaries)
        // Same content as the breadcrumbs object nested in callWebRTC, placed at the top level
        // because General does not attach callWebRTC.
        payload.put(
          "callWebRTCBreadcrumbs",
          JSONObject().apply {
            put("activeCallId", breadcrumbs.activeCallId)
            put("lastCallId", breadcrumbs.lastCallId)
            put("sequence", breadcrumbs.sequence)
            put("lastStage", breadcrumbs.lastStage)
            put("lastUpdatedAtMs", breadcrumbs.lastUpdatedAtMs)
            put("inProgress", breadcrumbs.inProgress)
            put("previousRunLikelyCrashed", breadcrumbs.previousRunLikelyCrashed)
            put("mode", breadcrumbs.mode)
            put("events", JSONArray(breadcrumbs.events))
          }
        )
      }
      else -> Unit
    }

    // Read from VaskDirectTranslator.diagnosticsSnapshot() rather than from the snapshot argument,
    // so it reflects that object's state at build time. It is added to every report, after all
    // category sections.
    val standaloneTranslator = VaskDirectTranslator.diagnosticsSnapshot()
    payload.put("standaloneTranslator", standaloneTranslator)
    return payload
  }
}
