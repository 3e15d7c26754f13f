/*
 * Records a fixed set of messenger push, incoming-call, notification and device-state diagnostics
 * in one private SharedPreferences file, and reads them back as a typed snapshot or a JSON object.
 * Writers call mark, markString or markDeviceState at points in a flow; readers call snapshot or
 * snapshotJson whenever they like, with no required call order. Each write also stamps
 * lastUpdatedAt with the current instant. mark and markString also add a line to VaskLiveLog, so
 * the live log and the stored values follow the same key names.
 */
package com.lorranex.android.diagnostics

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager

import com.lorranex.android.ui.VaskLiveLog

import java.time.Instant

import org.json.JSONObject

/**
 * State lives only in the preferences file, so every instance of the app process and every caller
 * shares the same values and the last write to a key wins.
 */
internal object VaskMessengerRuntimeDiagnosticsStore {
  /**
   * Both the writers and the readers open this file name, so changing it leaves earlier values
   * behind in the old file and makes every snapshot start from defaults.
   */
  private const val prefsName = "vask-messenger-runtime-diagnostics"

  /**
   * Every read and write goes through this method, so all methods here see the same file, which
   * MODE_PRIVATE keeps readable only by this app.
   */
  fun prefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
  }

  /**
   * Logs first, then commits the flag and a fresh ISO-8601 UTC timestamp in one editor, so the two
   * values land together. apply() writes to disk in the background, but a snapshot taken right
   * after still sees the new value in memory. Calling it with only a key sets the flag to true.
   */
  fun mark(context: Context, key: String, value: Boolean = true) {
    VaskLiveLog.append("diag:$key=$value")
    prefs(context)
      .edit()
      .putBoolean(key, value)
      .putString("lastUpdatedAt", Instant.now().toString())
      .apply()
  }

  /**
   * Used for the nullable text fields, such as failure reason buckets and call id prefixes.
   * Passing null to putString removes the key, so snapshot then reads it back as null. The log
   * line shows the literal text null in that case.
   */
  fun markString(context: Context, key: String, value: String?) {
    VaskLiveLog.append("diag:$key=${value ?: "null"}")
    prefs(context)
      .edit()
      .putString(key, value)
      .putString("lastUpdatedAt", Instant.now().toString())
      .apply()
  }

  /**
   * Unlike mark, this adds no live-log line. It overwrites appWasLocked and appWasBackgrounded in
   * one edit, so the two values always come from the same moment.
   */
  fun markDeviceState(context: Context) {
    // The safe casts give null if a service is missing. A null manager then adds nothing to its
    // side of the locked test below.
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
    // A non-interactive (screen off) device also counts as locked.
    val wasLocked = (keyguardManager?.isKeyguardLocked == true) || (powerManager?.isInteractive == false)
    // For example, with the keyguard unlocked and the screen on, the result is false. With no
    // KeyguardManager and isInteractive false, the result is true.
    prefs(context)
      .edit()
      .putBoolean("appWasLocked", wasLocked)
      .putBoolean("appWasBackgrounded", isAppBackgrounded(context))
      .putString("lastUpdatedAt", Instant.now().toString())
      .apply()
  }

  /**
   * Builds the typed view from the stored keys. A key that was never written reads as false or as
   * null. appWasLocked, appWasBackgrounded and incomingCallActivityShownWhileLocked instead use
   * booleanOrNull, so "never recorded" stays null and is not folded into false.
   */
  fun snapshot(context: Context): AndroidMessengerRuntimeDiagnostics {
    // The preferences are fetched once here and reused for every field below.
    val prefs = prefs(context)
    return AndroidMessengerRuntimeDiagnostics(
      firebaseConfigured = prefs.getBoolean("firebaseConfigured", false),
      fcmTokenRefreshReceived = prefs.getBoolean("fcmTokenRefreshReceived", false),
      fcmTokenUploadAttempted = prefs.getBoolean("fcmTokenUploadAttempted", false),
      fcmTokenUploadSucceeded = prefs.getBoolean("fcmTokenUploadSucceeded", false),
      fcmTokenUploadFailedReasonBucket = prefs.getString("fcmTokenUploadFailedReasonBucket", null),
      incomingCallPushReceived = prefs.getBoolean("incomingCallPushReceived", false),
      incomingCallNotificationShown = prefs.getBoolean("incomingCallNotificationShown", false),
      incomingCallNotificationStyle = prefs.getString("incomingCallNotificationStyle", null),
      incomingCallNotificationCategory = prefs.getString("incomingCallNotificationCategory", null),
      incomingCallFullScreenIntentConfigured = prefs.getBoolean("incomingCallFullScreenIntentConfigured", false),
      incomingCallFullScreenIntentTarget = prefs.getString("incomingCallFullScreenIntentTarget", null),
      incomingCallFullScreenIntentLaunched = prefs.getBoolean("incomingCallFullScreenIntentLaunched", false),
      incomingCallContentIntentTarget = prefs.getString("incomingCallContentIntentTarget", null),
      incomingCallTapCallIdPresent = prefs.getBoolean("incomingCallTapCallIdPresent", false),
      incomingCallNotificationTapped = prefs.getBoolean("incomingCallNotificationTapped", false),
      incomingCallActivityLaunched = prefs.getBoolean("incomingCallActivityLaunched", false),
      incomingCallActivityOnCreate = prefs.getBoolean("incomingCallActivityOnCreate", false),
      incomingCallActivityOnNewIntent = prefs.getBoolean("incomingCallActivityOnNewIntent", false),
      incomingCallActivityShown = prefs.getBoolean("incomingCallActivityShown", false),
      incomingCallActivityShownWhileLocked = prefs.booleanOrNull("incomingCallActivityShownWhileLocked"),
      incomingCallActivityTurnScreenOnRequested = prefs.getBoolean("incomingCallActivityTurnScreenOnRequested", false),
      incomingCallTurnScreenOnRequested = prefs.getBoolean("incomingCallTurnScreenOnRequested", false),
      incomingCallActivityCallIdPresent = prefs.getBoolean("incomingCallActivityCallIdPresent", false),
      notificationTapOpenedIncomingCallActivity = prefs.getBoolean("notificationTapOpenedIncomingCallActivity", false),
      oldOverlayUsedAsFallback = prefs.getBoolean("oldOverlayUsedAsFallback", false),
      openedIncomingCallScreen = prefs.getBoolean("openedIncomingCallScreen", false),
      openedCallIdPrefix = prefs.getString("openedCallIdPrefix", null),
      answerActionVisible = prefs.getBoolean("answerActionVisible", false),
      declineActionVisible = prefs.getBoolean("declineActionVisible", false),
      answerActionCallIdPresent = prefs.getBoolean("answerActionCallIdPresent", false),
      declineActionCallIdPresent = prefs.getBoolean("declineActionCallIdPresent", false),
      fetchCallByIdAttempted = prefs.getBoolean("fetchCallByIdAttempted", false),
      fetchCallByIdSucceeded = prefs.getBoolean("fetchCallByIdSucceeded", false),
      acceptCallByIdAttempted = prefs.getBoolean("acceptCallByIdAttempted", false),
      acceptCallByIdSucceeded = prefs.getBoolean("acceptCallByIdSucceeded", false),
      declineCallByIdAttempted = prefs.getBoolean("declineCallByIdAttempted", false),
      declineCallByIdSucceeded = prefs.getBoolean("declineCallByIdSucceeded", false),
      callScreenOpened = prefs.getBoolean("callScreenOpened", false),
      notificationClearedOnAnswer = prefs.getBoolean("notificationClearedOnAnswer", false),
      notificationClearedOnDecline = prefs.getBoolean("notificationClearedOnDecline", false),
      incomingCallActivityFinishedOnAnswer = prefs.getBoolean("incomingCallActivityFinishedOnAnswer", false),
      incomingCallActivityFinishedOnEnd = prefs.getBoolean("incomingCallActivityFinishedOnEnd", false),
      incomingCallNotificationClearedOnAnswer = prefs.getBoolean("incomingCallNotificationClearedOnAnswer", false),
      incomingCallNotificationClearedOnEnd = prefs.getBoolean("incomingCallNotificationClearedOnEnd", false),
      staleIncomingCallSuppressed = prefs.getBoolean("staleIncomingCallSuppressed", false),
      staleIncomingCallIdPrefix = prefs.getString("staleIncomingCallIdPrefix", null),
      incomingCallStateAtOpen = prefs.getString("incomingCallStateAtOpen", null),
      incomingCallStateAtFinish = prefs.getString("incomingCallStateAtFinish", null),
      incomingCallActivityReopenedAfterEnd = prefs.getBoolean("incomingCallActivityReopenedAfterEnd", false),
      incomingCallRingtoneRequested = prefs.getBoolean("incomingCallRingtoneRequested", false),
      incomingCallRingtoneAssetFound = prefs.getBoolean("incomingCallRingtoneAssetFound", false),
      incomingCallRingtoneStarted = prefs.getBoolean("incomingCallRingtoneStarted", false),
      incomingCallRingtoneStopped = prefs.getBoolean("incomingCallRingtoneStopped", false),
      incomingCallVibrationRequested = prefs.getBoolean("incomingCallVibrationRequested", false),
      incomingCallVibrationStarted = prefs.getBoolean("incomingCallVibrationStarted", false),
      incomingCallVibrationStopped = prefs.getBoolean("incomingCallVibrationStopped", false),
      fullScreenIntentShown = prefs.getBoolean("fullScreenIntentShown", false),
      answerActionReceived = prefs.getBoolean("answerActionReceived", false),
      declineActionReceived = prefs.getBoolean("declineActionReceived", false),
      callConnectedAfterAnswer = prefs.getBoolean("callConnectedAfterAnswer", false),
      microphoneStartedBeforeAnswer = prefs.getBoolean("microphoneStartedBeforeAnswer", false),
      cameraStartedBeforeAnswer = prefs.getBoolean("cameraStartedBeforeAnswer", false),
      messagePushReceived = prefs.getBoolean("messagePushReceived", false),
      messageNotificationShown = prefs.getBoolean("messageNotificationShown", false),
      notificationPermissionGranted = prefs.getBoolean("notificationPermissionGranted", false),
      appWasLocked = prefs.booleanOrNull("appWasLocked"),
      appWasBackgrounded = prefs.booleanOrNull("appWasBackgrounded"),
      lastUpdatedAt = prefs.getString("lastUpdatedAt", null),
    )
  }

  /**
   * Mirrors snapshot field by field, using the same names as the preferences keys. A new
   * diagnostic has to be added to snapshot, to AndroidMessengerRuntimeDiagnostics and here, or it
   * will not appear in the JSON.
   */
  fun snapshotJson(context: Context): JSONObject {
    // Every value comes from this one snapshot, so the JSON stays consistent even if other writes
    // happen while it is being built.
    val snapshot = snapshot(context)
    // org.json's put with a null value removes the key instead of writing JSON null. So unset
    // strings and unrecorded nullable booleans are missing from the output, and readers must treat
    // a missing key as unknown.
    return JSONObject()
      .put("firebaseConfigured", snapshot.firebaseConfigured)
      .put("fcmTokenRefreshReceived", snapshot.fcmTokenRefreshReceived)
      .put("fcmTokenUploadAttempted", snapshot.fcmTokenUploadAttempted)
      .put("fcmTokenUploadSucceeded", snapshot.fcmTokenUploadSucceeded)
      .put("fcmTokenUploadFailedReasonBucket", snapshot.fcmTokenUploadFailedReasonBucket)
      .put("incomingCallPushReceived", snapshot.incomingCallPushReceived)
      .put("incomingCallNotificationShown", snapshot.incomingCallNotificationShown)
      .put("incomingCallNotificationStyle", snapshot.incomingCallNotificationStyle)
      .put("incomingCallNotificationCategory", snapshot.incomingCallNotificationCategory)
      .put("incomingCallFullScreenIntentConfigured", snapshot.incomingCallFullScreenIntentConfigured)
      .put("incomingCallFullScreenIntentTarget", snapshot.incomingCallFullScreenIntentTarget)
      .put("incomingCallFullScreenIntentLaunched", snapshot.incomingCallFullScreenIntentLaunched)
      .put("incomingCallContentIntentTarget", snapshot.incomingCallContentIntentTarget)
      .put("incomingCallTapCallIdPresent", snapshot.incomingCallTapCallIdPresent)
      .put("incomingCallNotificationTapped", snapshot.incomingCallNotificationTapped)
      .put("incomingCallActivityLaunched", snapshot.incomingCallActivityLaunched)
      .put("incomingCallActivityOnCreate", snapshot.incomingCallActivityOnCreate)
      .put("incomingCallActivityOnNewIntent", snapshot.incomingCallActivityOnNewIntent)
      .put("incomingCallActivityShown", snapshot.incomingCallActivityShown)
      .put("incomingCallActivityShownWhileLocked", snapshot.incomingCallActivityShownWhileLocked)
      .put("incomingCallActivityTurnScreenOnRequested", snapshot.incomingCallActivityTurnScreenOnRequested)
      .put("incomingCallTurnScreenOnRequested", snapshot.incomingCallTurnScreenOnRequested)
      .put("incomingCallActivityCallIdPresent", snapshot.incomingCallActivityCallIdPresent)
      .put("notificationTapOpenedIncomingCallActivity", snapshot.notificationTapOpenedIncomingCallActivity)
      .put("oldOverlayUsedAsFallback", snapshot.oldOverlayUsedAsFallback)
      .put("openedIncomingCallScreen", snapshot.openedIncomingCallScreen)
      .put("openedCallIdPrefix", snapshot.openedCallIdPrefix)
      .put("answerActionVisible", snapshot.answerActionVisible)
      .put("declineActionVisible", snapshot.declineActionVisible)
      .put("answerActionCallIdPresent", snapshot.answerActionCallIdPresent)
      .put("declineActionCallIdPresent", snapshot.declineActionCallIdPresent)
      .put("fetchCallByIdAttempted", snapshot.fetchCallByIdAttempted)
      .put("fetchCallByIdSucceeded", snapshot.fetchCallByIdSucceeded)
      .put("acceptCallByIdAttempted", snapshot.acceptCallByIdAttempted)
      .put("acceptCallByIdSucceeded", snapshot.acceptCallByIdSucceeded)
      .put("declineCallByIdAttempted", snapshot.declineCallByIdAttempted)
      .put("declineCallByIdSucceeded", snapshot.declineCallByIdSucceeded)
      .put("callScreenOpened", snapshot.callScreenOpened)
      .put("notificationClearedOnAnswer", snapshot.notificationClearedOnAnswer)
      .put("notificationClearedOnDecline", snapshot.notificationClearedOnDecline)
      .put("incomingCallActivityFinishedOnAnswer", snapshot.incomingCallActivityFinishedOnAnswer)
      .put("incomingCallActivityFinishedOnEnd", snapshot.incomingCallActivityFinishedOnEnd)
      .put("incomingCallNotificationClearedOnAnswer", snapshot.incomingCallNotificationClearedOnAnswer)
      .put("incomingCallNotificationClearedOnEnd", snapshot.incomingCallNotificationClearedOnEnd)
      .put("staleIncomingCallSuppressed", snapshot.staleIncomingCallSuppressed)
      .put("staleIncomingCallIdPrefix", snapshot.staleIncomingCallIdPrefix)
      .put("incomingCallStateAtOpen", snapshot.incomingCallStateAtOpen)
      .put("incomingCallStateAtFinish", snapshot.incomingCallStateAtFinish)
      .put("incomingCallActivityReopenedAfterEnd", snapshot.incomingCallActivityReopenedAfterEnd)
      .put("incomingCallRingtoneRequested", snapshot.incomingCallRingtoneRequested)
      .put("incomingCallRingtoneAssetFound", snapshot.incomingCallRingtoneAssetFound)
      .put("incomingCallRingtoneStarted", snapshot.incomingCallRingtoneStarted)
      .put("incomingCallRingtoneStopped", snapshot.incomingCallRingtoneStopped)
      .put("incomingCallVibrationRequested", snapshot.incomingCallVibrationRequested)
      .put("incomingCallVibrationStarted", snapshot.incomingCallVibrationStarted)
      .put("incomingCallVibrationStopped", snapshot.incomingCallVibrationStopped)
      .put("fullScreenIntentShown", snapshot.fullScreenIntentShown)
      .put("answerActionReceived", snapshot.answerActionReceived)
      .put("declineActionReceived", snapshot.declineActionReceived)
      .put("callConnectedAfterAnswer", snapshot.callConnectedAfterAnswer)
      .put("microphoneStartedBeforeAnswer", snapshot.microphoneStartedBeforeAnswer)
      .put("cameraStartedBeforeAnswer", snapshot.cameraStartedBeforeAnswer)
      .put("messagePushReceived", snapshot.messagePushReceived)
      .put("messageNotificationShown", snapshot.messageNotificationShown)
      .put("notificationPermissionGranted", snapshot.notificationPermissionGranted)
      .put("appWasLocked", snapshot.appWasLocked)
      .put("appWasBackgrounded", snapshot.appWasBackgrounded)
      .put("lastUpdatedAt", snapshot.lastUpdatedAt)
  }

  /**
   * The contains check is what separates "never written" from "written false". The false default
   * passed to getBoolean is never used, because it is only read when the key exists.
   */
  private fun SharedPreferences.booleanOrNull(key: String): Boolean? {
    return if (contains(key)) getBoolean(key, false) else null
  }

  /**
   * Any case where the state cannot be read counts as backgrounded. The lookup matches only the
   * process whose name equals the package name, so code running in a separately named process of
   * the app is not found and also gets true.
   */
  private fun isAppBackgrounded(context: Context): Boolean {
    // A missing ActivityManager gives true right away.
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return true
    // runningAppProcesses can return null, and that case also counts as backgrounded.
    val processes = activityManager.runningAppProcesses ?: return true
    // If no entry matches the package name, the app is treated as not in the foreground.
    val currentProcess = processes.firstOrNull { it.processName == context.packageName } ?: return true
    // Importance values rise as the process matters less to the user. IMPORTANCE_FOREGROUND (100)
    // gives false, while IMPORTANCE_VISIBLE (200) or any higher value, such as a cached process,
    // gives true.
    return currentProcess.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }
}
