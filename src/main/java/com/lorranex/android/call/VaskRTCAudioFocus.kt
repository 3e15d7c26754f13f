/*
 * Manages a call's audio on Android through extension functions on the call service:
 * voice-communication audio focus with retries, a partial wake lock, speaker or earpiece routing,
 * and a temporary speaker switch while screen sharing. These functions share state held on the
 * service, such as the focus request and grant flag, the wake lock, and the screen-share snapshot
 * fields. Retries and the recording escalation run later through the service's main handler.
 * captureScreenShareAudioRouteBefore must run before restoreScreenShareAudioRoute, because the
 * restore reads the snapshot and the auto-speaker flag that capture records.
 */
package com.lorranex.android.call

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.PowerManager
import android.util.Log

private const val TAG = "VaskWebRTC"

// Last-resort escalation when audio focus was never granted: drop to normal mode and
// stop recording, then switch back to communication mode and restart recording.
internal fun VaskAndroidWebRTCCallService.escalateRecordingWithoutFocus() {
    // Each guard returns early. The audioRecordingEscalated flag, set just below, stops this from
    // running again while it stays true.
    if (audioFocusGranted) return
    if (peerConnection == null || activeCallId == null) return
    if (audioRecordingEscalated) return
    audioRecordingEscalated = true
    breadcrumbs.mark("audio_focus.escalate_media_capture")
    try { audioManager.mode = AudioManager.MODE_NORMAL } catch (_: Throwable) {}
    peerConnection?.setAudioRecording(false)
    // After 800 ms the mode and recording are switched back on. The delayed block does not recheck
    // focus or whether the call is still active.
    mainHandler.postDelayed({
      try { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Throwable) {}
      peerConnection?.setAudioRecording(true)
      breadcrumbs.mark("audio_focus.escalate_capture_restarted")
    }, 800L)
}

internal fun VaskAndroidWebRTCCallService.requestCallAudioFocus(isReacquire: Boolean = false) {
  // Only a fresh request clears the reacquire counters and timestamps. Retries pass isReacquire =
  // true and keep them.
  if (!isReacquire) {
    audioFocusReacquireAttempts = 0
    lastSelfStealAtMs = 0L
    selfStealReacquireCount = 0
    lastAudioFocusReacquireAtMs = 0L
  }
  try {
    // Abandoning first drops any earlier request, so only the new one is held. It also sets
    // audioFocusGranted to false until the result below arrives.
    abandonAudioFocus()
    val attributes =
      AudioAttributes
        .Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    val request =
      AudioFocusRequest
        .Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setAcceptsDelayedFocusGain(false)
        .setOnAudioFocusChangeListener(audioFocusChangeListener, mainHandler)
        .build()
    audioFocusRequest = request
    // Delayed gain is turned off in the builder, so any result other than
    // AUDIOFOCUS_REQUEST_GRANTED counts as a denial.
    audioFocusGranted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
  } catch (_: Throwable) {
    audioFocusGranted = false
    lastError = "ANDROID_AUDIO_FOCUS_REQUEST_FAILED"
    breadcrumbs.mark("audio_focus.request.failed")
  }
  // If denied, schedule spaced delayed retries (reacquire flag avoids recursion),
  // then escalate to a recording restart as a last resort.
  if (!audioFocusGranted && !isReacquire) {
    breadcrumbs.mark("audio_focus.request.denied.retries_armed")
    // Each delay is measured from now, not from the previous retry. Doubling puts the retries at
    // 1,200, 2,400 and 4,800 ms.
    var waitMs = 1_200L
    repeat(3) { attempt ->
      mainHandler.postDelayed({
        // A retry does nothing if focus was granted in the meantime or the call has ended.
        if (!audioFocusGranted && activeCallId != null) {
          breadcrumbs.mark("audio_focus.retry.attempt_$attempt")
          // Because isReacquire is true here, this call cannot arm another set of retries or
          // another escalation.
          requestCallAudioFocus(isReacquire = true)
        }
      }, waitMs)
      waitMs *= 2
    }
    // Last resort: after ~9.6s without focus, restart recording capture.
    mainHandler.postDelayed({ escalateRecordingWithoutFocus() }, 9_600L)
  }
}

internal fun VaskAndroidWebRTCCallService.abandonAudioFocus() {
  try {
    audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
  } catch (_: Throwable) {}
  // This is cleared even if abandoning threw, so no stale request is kept.
  audioFocusRequest = null
  audioFocusGranted = false
}

internal fun VaskAndroidWebRTCCallService.acquireCallWakeLock() {
  try {
    releaseWakeLock()
    val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vask:CallAudio")
    // A non-reference-counted lock is freed by one release, however many times it was acquired.
    // releaseWakeLock above first drops any earlier lock.
    lock.setReferenceCounted(false)
    // The 600,000 ms timeout lets the lock lapse by itself after ten minutes if it is never
    // released.
    lock.acquire(10 * 60 * 1000L)
    wakeLock = lock
  } catch (_: Throwable) {
    breadcrumbs.mark("wakelock.acquire.failed")
  }
}

internal fun VaskAndroidWebRTCCallService.releaseWakeLock() {
  try {
    wakeLock?.let {
      // The lock may already have lapsed through its timeout, so release is called only while it
      // is held.
      if (it.isHeld) it.release()
    }
  } catch (_: Throwable) {}
  wakeLock = null
}

internal fun VaskAndroidWebRTCCallService.configureAudioRoute(speakerEnabled: Boolean) {
  audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
  val hasExternalAudioOutput = hasExternalAudioOutput()
  // External output overrides the request. For example, speakerEnabled=true with wired headphones
  // leaves speakerphone off and logs bluetooth_or_wired.
  audioManager.isSpeakerphoneOn = if (hasExternalAudioOutput) false else speakerEnabled
  Log.d(
    TAG,
    "audioDeviceSelected=${if (hasExternalAudioOutput) "bluetooth_or_wired" else if (speakerEnabled) "speaker" else "earpiece"} hasExternal=$hasExternalAudioOutput speakerEnabled=$speakerEnabled",
  )
}

internal fun VaskAndroidWebRTCCallService.currentAudioRouteLabel(): String {
  val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
  // Bluetooth is checked before wired, so the label is "bluetooth" when both are connected. Only
  // when neither is present does the speakerphone flag choose speaker or receiver.
  if (outputs.any {
      it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        it.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    }
  ) return "bluetooth"
  if (outputs.any {
      it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        it.type == AudioDeviceInfo.TYPE_USB_HEADSET
    }
  ) return "wired"
  return if (audioManager.isSpeakerphoneOn) "speaker" else "receiver"
}

/**
 * The device types are the Bluetooth and wired sets from currentAudioRouteLabel combined.
 */
internal fun VaskAndroidWebRTCCallService.hasExternalAudioOutput(): Boolean {
  val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
  return outputs.any {
    it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
      it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
      it.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
      it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
      it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
      it.type == AudioDeviceInfo.TYPE_USB_HEADSET
  }
}

// ---------- Screen-share audio route ----------

internal fun VaskAndroidWebRTCCallService.captureScreenShareAudioRouteBefore() {
  // The snapshot is taken before any change, so restore can return to the previous speaker state
  // and mode.
  screenSharePreviousSpeakerphoneOn = audioManager.isSpeakerphoneOn
  screenSharePreviousAudioMode = audioManager.mode
  screenShareAudioRouteBefore = currentAudioRouteLabel()
  breadcrumbs.mark("screenShare.audioRoute.before.${screenShareAudioRouteBefore ?: "unknown"}")

  val hasExternalAudioOutput = hasExternalAudioOutput()
  // Speaker is forced on only when it was off and no external output exists. The flag records that
  // this function made the change.
  if (!screenSharePreviousSpeakerphoneOn && !hasExternalAudioOutput) {
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isSpeakerphoneOn = true
    screenShareAutoSpeakerEnabled = true
    breadcrumbs.mark("screenShare.audioRoute.autoSpeakerEnabled.true")
  } else {
    screenShareAutoSpeakerEnabled = false
    breadcrumbs.mark("screenShare.audioRoute.autoSpeakerEnabled.false")
  }
}

internal fun VaskAndroidWebRTCCallService.restoreScreenShareAudioRoute() {
  // Nothing was changed at capture, so there is nothing to undo.
  if (!screenShareAutoSpeakerEnabled) {
    screenShareAudioRouteRestoreResult = "not_needed"
    breadcrumbs.mark("screenShare.audioRoute.restoreResult.not_needed")
    return
  }

  val currentRoute = currentAudioRouteLabel()
  // A route that differs from screenShareAudioRouteDuring, or a newly present external device,
  // counts as a user change. The restore is then skipped so the user's choice stays.
  screenShareAudioRouteUserChangedDuringShare =
    currentRoute != screenShareAudioRouteDuring || hasExternalAudioOutput()
  breadcrumbs.mark("screenShare.audioRoute.userChangedDuringShare.${screenShareAudioRouteUserChangedDuringShare}")

  if (screenShareAudioRouteUserChangedDuringShare) {
    screenShareAudioRouteRestoreResult = "skipped_route_changed"
    breadcrumbs.mark("screenShare.audioRoute.restoreResult.skipped_route_changed")
    return
  }

  try {
    // Speakerphone is restored before the mode. A failure in either step records "failed".
    audioManager.isSpeakerphoneOn = screenSharePreviousSpeakerphoneOn
    audioManager.mode = screenSharePreviousAudioMode
    screenShareAudioRouteRestoreResult = "restored"
    breadcrumbs.mark("screenShare.audioRoute.restoreResult.restored")
  } catch (_: Throwable) {
    screenShareAudioRouteRestoreResult = "failed"
    screenShareLastError = "audio_route_restore_failed"
    breadcrumbs.mark("screenShare.audioRoute.restoreResult.failed")
  }
}
