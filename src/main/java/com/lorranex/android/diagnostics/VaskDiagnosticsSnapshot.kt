/*
 * Collects one point-in-time view of the messenger's state into a single immutable value, tagged
 * with a diagnostics category and title. It covers account identity and key presence, backend
 * endpoints and the last API outcome, the loaded contacts, chats, vaults, messages and calls,
 * per-area errors, voice and call state, and nested runtime, audio, WebRTC and translator
 * snapshots.
 */
package com.lorranex.android.diagnostics

import com.lorranex.android.data.VaskChat
import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskMessage
import com.lorranex.android.data.VaskProfile
import com.lorranex.android.data.VaskVault
import com.lorranex.android.data.VaskVoiceCall
import com.lorranex.android.ui.VaskDiagnosticsCategory

/**
 * As a data class it gets equals, hashCode, copy and toString built from every constructor
 * property. Two snapshots are equal only when each field matches, with lists compared element by
 * element. The private key and session token appear only as Booleans for their presence, and the
 * public key only as a fingerprint string.
 */
data class VaskDiagnosticsSnapshot(
    val category: VaskDiagnosticsCategory,
    val title: String,
    val currentScreen: String,
    val profile: VaskProfile,
    val currentDeviceId: String?,
    val publicKeyFingerprint: String?,
    val privateKeyExists: Boolean,
    val backendEnvironment: String,
    val abTestMode: String,
    val apiBaseUrl: String,
    val wsBaseUrl: String,
    val sessionTokenExists: Boolean,
    val realtimeConnected: Boolean,
    val lastApiPath: String?,
    val lastApiStatusCode: Int?,
    val lastApiError: String?,
    val contacts: List<VaskContact>,
    val chats: List<VaskChat>,
    val vaults: List<VaskVault>,
    val messages: List<VaskMessage>,
    val calls: List<VaskVoiceCall>,
    val selectedCall: VaskVoiceCall?,
    val incomingCallId: String?,
    val activeCallId: String?,
    val contactsError: String?,
    val chatsError: String?,
    val messagesError: String?,
    val localError: String?,
    val lastContactLookupType: String,
    val lastContactAddStatus: String,
    val lastMessageDiagnostics: AndroidMessageDiagnostics,
    val lastAttachmentDiagnostics: AndroidAttachmentDiagnostics,
    val lastCallSignalingState: String,
    val lastCallError: String?,
    val lastCallActionState: String,
    val lastCallActionError: String?,
    val lastCallActionCallId: String?,
    val lastRealtimeCallEvent: String?,
    val lastVoicePermission: String,
    val lastVoiceRecordingDurationSeconds: Long?,
    val lastVoiceUploadStatus: String,
    val lastVoicePlaybackStarted: Boolean,
    val lastVoicePlaybackError: String?,
    val callStatus: String?,
    val callMuted: Boolean,
    val callSpeakerEnabled: Boolean,
    val audioPermission: String,
    val messengerRuntimeDiagnostics: AndroidMessengerRuntimeDiagnostics,
    val audioSnapshot: AndroidCallAudioSnapshot,
    val webRTCSnapshot: AndroidWebRTCSnapshot,
    val translatorSnapshot: AndroidCallTranslatorSnapshot
)
