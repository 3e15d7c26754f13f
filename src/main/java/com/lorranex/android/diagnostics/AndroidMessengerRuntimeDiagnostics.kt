/*
 * Holds a single snapshot of the runtime state of an Android messenger's push and calling paths.
 * It covers the push token refresh and upload, the incoming-call notification, the call screen,
 * answer and decline handling, ringtone and vibration, message notifications, and whether the app
 * was locked or in the background. Each field is a yes/no flag or a short optional text value, and
 * there is no behaviour beyond what a Kotlin data class provides.
 */
package com.lorranex.android.diagnostics

/**
 * Every parameter has a default, so AndroidMessengerRuntimeDiagnostics() starts with every Boolean
 * false and every nullable field null, and copy(incomingCallPushReceived = true) builds a new
 * snapshot that differs in that one field. Because equals compares all properties, the two
 * snapshots are unequal. Three flags are Boolean? (incomingCallActivityShownWhileLocked,
 * appWasLocked, appWasBackgrounded), so null can stand apart from false as not yet known. The
 * String? fields likewise stay null until a value is set, and lastUpdatedAt is plain text with no
 * format enforced here.
 */
data class AndroidMessengerRuntimeDiagnostics(
    val firebaseConfigured: Boolean = false,
    val fcmTokenRefreshReceived: Boolean = false,
    val fcmTokenUploadAttempted: Boolean = false,
    val fcmTokenUploadSucceeded: Boolean = false,
    val fcmTokenUploadFailedReasonBucket: String? = null,
    val incomingCallPushReceived: Boolean = false,
    val incomingCallNotificationShown: Boolean = false,
    val incomingCallNotificationStyle: String? = null,
    val incomingCallNotificationCategory: String? = null,
    val incomingCallFullScreenIntentConfigured: Boolean = false,
    val incomingCallFullScreenIntentTarget: String? = null,
    val incomingCallFullScreenIntentLaunched: Boolean = false,
    val incomingCallContentIntentTarget: String? = null,
    val incomingCallTapCallIdPresent: Boolean = false,
    val incomingCallNotificationTapped: Boolean = false,
    val incomingCallActivityLaunched: Boolean = false,
    val incomingCallActivityOnCreate: Boolean = false,
    val incomingCallActivityOnNewIntent: Boolean = false,
    val incomingCallActivityShown: Boolean = false,
    val incomingCallActivityShownWhileLocked: Boolean? = null,
    val incomingCallActivityTurnScreenOnRequested: Boolean = false,
    val incomingCallTurnScreenOnRequested: Boolean = false,
    val incomingCallActivityCallIdPresent: Boolean = false,
    val notificationTapOpenedIncomingCallActivity: Boolean = false,
    val oldOverlayUsedAsFallback: Boolean = false,
    val openedIncomingCallScreen: Boolean = false,
    val openedCallIdPrefix: String? = null,
    val answerActionVisible: Boolean = false,
    val declineActionVisible: Boolean = false,
    val answerActionCallIdPresent: Boolean = false,
    val declineActionCallIdPresent: Boolean = false,
    val fetchCallByIdAttempted: Boolean = false,
    val fetchCallByIdSucceeded: Boolean = false,
    val acceptCallByIdAttempted: Boolean = false,
    val acceptCallByIdSucceeded: Boolean = false,
    val declineCallByIdAttempted: Boolean = false,
    val declineCallByIdSucceeded: Boolean = false,
    val callScreenOpened: Boolean = false,
    val notificationClearedOnAnswer: Boolean = false,
    val notificationClearedOnDecline: Boolean = false,
    val incomingCallActivityFinishedOnAnswer: Boolean = false,
    val incomingCallActivityFinishedOnEnd: Boolean = false,
    val incomingCallNotificationClearedOnAnswer: Boolean = false,
    val incomingCallNotificationClearedOnEnd: Boolean = false,
    val staleIncomingCallSuppressed: Boolean = false,
    val staleIncomingCallIdPrefix: String? = null,
    val incomingCallStateAtOpen: String? = null,
    val incomingCallStateAtFinish: String? = null,
    val incomingCallActivityReopenedAfterEnd: Boolean = false,
    val incomingCallRingtoneRequested: Boolean = false,
    val incomingCallRingtoneAssetFound: Boolean = false,
    val incomingCallRingtoneStarted: Boolean = false,
    val incomingCallRingtoneStopped: Boolean = false,
    val incomingCallVibrationRequested: Boolean = false,
    val incomingCallVibrationStarted: Boolean = false,
    val incomingCallVibrationStopped: Boolean = false,
    val fullScreenIntentShown: Boolean = false,
    val answerActionReceived: Boolean = false,
    val declineActionReceived: Boolean = false,
    val callConnectedAfterAnswer: Boolean = false,
    val microphoneStartedBeforeAnswer: Boolean = false,
    val cameraStartedBeforeAnswer: Boolean = false,
    val messagePushReceived: Boolean = false,
    val messageNotificationShown: Boolean = false,
    val notificationPermissionGranted: Boolean = false,
    val appWasLocked: Boolean? = null,
    val appWasBackgrounded: Boolean? = null,
    val lastUpdatedAt: String? = null
)
