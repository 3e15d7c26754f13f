/*
 * Implements both sides of remote control and screen drawing as extensions of VaskCallController,
 * all sharing its fields: remoteControlCallId, the active and granted flags, the pending acks and
 * the status text. The viewer calls requestRemoteControl. A granted response marks it active and
 * records the sharer's screen size, and it then sends numbered commands whose acks report the
 * round-trip time. On the sharer, an incoming request becomes pendingRemoteControlRequest for the
 * consent dialog. respondRemoteControlRequest then sets remoteControlGranted and the accessibility
 * service's session flag, and commands run through that service. All outgoing messages go through
 * sendRemoteControlSignal, and resetRemoteControlState clears both roles at once.
 */
package com.lorranex.android.call

import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import com.lorranex.android.data.VaskVoiceCall
import org.json.JSONObject

// Remote control of a peer's shared screen and drawing on it, carried as call signals
// ("remote_control_*" and "screen_draw"). The side watching the shared screen asks for control
// and sends commands; the sharing side grants it and runs the commands through
// VaskRemoteControlAccessibilityService.
//
// remote_control_request  {}                                   viewer -> sharer
// remote_control_response {granted, screenWidth, screenHeight, reason}  sharer -> viewer
// remote_control_command  {action, ..., seq}                   viewer -> sharer
// remote_control_ack      {seq, ok, error}                     sharer -> viewer
// remote_control_end      {reason}                             either side
// screen_draw             {action: stroke|clear|end, points: [{x, y}] (0..1), color, width}

/** Handles a received remote_control_* signal; runs on the main thread. */
internal fun VaskCallController.handleRemoteControlSignal(
    signalType: String,
    payload: JSONObject?,
    call: VaskVoiceCall,
) {
    // A missing payload is treated as an empty object, so every opt read below falls back to its
    // default instead of failing.
    val body = payload ?: JSONObject()
    when (signalType) {
        "remote_control_request" -> {
            // Control is offered only while this side is sharing its screen.
            if (!screenSharingActive()) {
                // A request received while not sharing is refused at once with reason not_sharing,
                // and no dialog is shown.
                sendRemoteControlSignal(call, "remote_control_response", JSONObject().put("granted", false).put("reason", "not_sharing"))
                return
            }
            // A non-null name triggers the consent dialog. The call id is kept alongside it until
            // the user answers.
            pendingRemoteControlConsentCallId = call.id
            pendingRemoteControlRequest.value = peerDisplayName(call)
            remoteControlLastStatus.value = "requested_by_peer"
        }
        "remote_control_response" -> {
            // This is the viewer side. A missing granted field counts as a refusal.
            if (body.optBoolean("granted", false)) {
                remoteControlCallId = call.id
                // The sharer's size in pixels is stored as sent, and is 0 when absent.
                remoteControlScreenWidth = body.optInt("screenWidth", 0)
                remoteControlScreenHeight = body.optInt("screenHeight", 0)
                // Pending acks are cleared at the start of a new session so that sequence numbers
                // from an earlier session cannot match.
                pendingRemoteControlAcks.clear()
                remoteControlActive.value = true
                remoteControlLastStatus.value = "granted"
            } else {
                remoteControlActive.value = false
                // The status carries the sharer's reason, for example "declined:not_sharing", or
                // "declined:declined" when no reason came.
                remoteControlLastStatus.value = "declined:${body.optString("reason", "declined")}"
            }
        }
        "remote_control_command" -> {
            // A missing seq becomes 0 and is echoed back as is.
            val seq = body.optInt("seq", 0)
            val error = when {
                // The grant check comes first, so perform never runs unless control was granted
                // for this very call. A command for another call gets not_granted.
                !remoteControlGranted.value || remoteControlCallId != call.id -> "not_granted"
                !VaskRemoteControlAccessibilityService.perform(body) -> "gesture_failed"
                else -> null
            }
            // An ack is sent for every command, successful or not, so the viewer can always match
            // it by seq.
            val ack = JSONObject().put("seq", seq).put("ok", error == null)
            if (error != null) ack.put("error", error)
            sendRemoteControlSignal(call, "remote_control_ack", ack)
        }
        "remote_control_ack" -> {
            // remove returns the send time, or null for an unknown or repeated seq. Example: sent
            // at 1000 ms and acked at 1180 ms gives "ok:180ms". A repeated ack gives just "ok".
            val sentAtMs = pendingRemoteControlAcks.remove(body.optInt("seq", 0))
            remoteControlLastStatus.value = if (body.optBoolean("ok", false)) {
                sentAtMs?.let { "ok:${System.currentTimeMillis() - it}ms" } ?: "ok"
            } else {
                "failed:${body.optString("error", "unknown")}"
            }
        }
        "remote_control_end" -> {
            // The peer's end clears both roles and the service's session flag locally. No end
            // signal is sent back.
            resetRemoteControlState()
            remoteControlLastStatus.value = "ended_by_peer:${body.optString("reason", "unknown")}"
        }
    }
}

/** Asks the peer, who shares its screen, for control of it. */
internal fun VaskCallController.requestRemoteControl(call: VaskVoiceCall) {
    // The status changes right away. It only changes again when a response arrives.
    remoteControlLastStatus.value = "requesting"
    sendRemoteControlSignal(call, "remote_control_request", JSONObject())
}

/**
 * Answers the peer's pending request. Control is granted only when the user allows it and the
 * accessibility service is enabled; the response carries this screen's size in pixels.
 */
internal fun VaskCallController.respondRemoteControlRequest(call: VaskVoiceCall, allow: Boolean) {
    // The pending request is cleared before deciding, so the dialog disappears whatever the
    // answer.
    pendingRemoteControlRequest.value = null
    pendingRemoteControlConsentCallId = null
    // Both the user's consent and a connected accessibility service are required. Allow without
    // the service still refuses.
    val granted = allow && VaskRemoteControlAccessibilityService.isConnected
    val response = JSONObject().put("granted", granted)
    if (granted) {
        // The screen size is measured only when granting, because only a granted response carries
        // it.
        val metrics = realDisplayMetrics()
        remoteControlCallId = call.id
        remoteControlGranted.value = true
        VaskRemoteControlAccessibilityService.setSessionActive(true)
        remoteControlLastStatus.value = "granted_to_peer"
        response.put("screenWidth", metrics.widthPixels).put("screenHeight", metrics.heightPixels)
    } else {
        // The reason tells the viewer whether the user refused or the service was off.
        val reason = if (allow) "accessibility_service_disabled" else "declined"
        remoteControlLastStatus.value = reason
        response.put("reason", reason)
    }
    // A response is sent on every path, so the viewer is never left waiting.
    sendRemoteControlSignal(call, "remote_control_response", response)
}

/** Sends one command (tap or swipe in the peer's screen pixels) while control is held. */
internal fun VaskCallController.sendRemoteControlCommand(call: VaskVoiceCall, command: JSONObject) {
    // Commands are silently dropped unless this side holds control for this same call.
    if (!remoteControlActive.value || remoteControlCallId != call.id) return
    // The atomic counter gives each command a unique increasing seq. The send time stored under it
    // is used by the ack to compute the latency.
    val seq = remoteControlCommandSeq.incrementAndGet()
    pendingRemoteControlAcks[seq] = System.currentTimeMillis()
    // put modifies the caller's JSONObject and returns it, so the caller's object now carries the
    // seq.
    sendRemoteControlSignal(call, "remote_control_command", command.put("seq", seq))
}

/** Ends the session on both sides; a no-op when no session is held or granted. */
internal fun VaskCallController.endRemoteControlSession(reason: String) {
    // The id is captured before the reset, because the reset sets it to null.
    val callId = remoteControlCallId
    // This covers both roles: a viewer holding control, or a sharer that granted it.
    val wasActive = remoteControlActive.value || remoteControlGranted.value
    resetRemoteControlState()
    // Local state has already been reset at this point even when nothing was held, so the function
    // is safe to call repeatedly.
    if (!wasActive || callId == null) return
    remoteControlLastStatus.value = "ended:$reason"
    // The end signal is sent only if the session's call is still the active one. Otherwise the end
    // stays local.
    val call = activeCall.value?.takeIf { it.id == callId } ?: return
    sendRemoteControlSignal(call, "remote_control_end", JSONObject().put("reason", reason))
}

/**
 * Draws the peer's strokes over this screen while it is shared. Without the overlay permission
 * the user is prompted once per controller.
 */
internal fun VaskCallController.handleScreenDrawSignal(payload: JSONObject?, call: VaskVoiceCall) {
    // Drawing signals are ignored unless this side is currently sharing its screen.
    if (payload == null || !screenSharingActive()) return
    if (!VaskDrawingOverlayManager.canDrawOverlays(context)) {
        // compareAndSet raises the prompt for the first signal only. Strokes received while
        // permission is missing are dropped, not kept for later.
        if (drawOverlayPromptShown.compareAndSet(false, true)) {
            pendingDrawOverlayPrompt.value = peerDisplayName(call)
        }
        return
    }
    // A missing action is treated as a stroke. "end" hands over to the overlay manager's
    // call-ended handling.
    when (payload.optString("action", "stroke")) {
        "clear" -> VaskDrawingOverlayManager.clear()
        "end" -> VaskDrawingOverlayManager.onCallEnded()
        else -> {
            // A stroke without a points array is ignored.
            val array = payload.optJSONArray("points") ?: return
            // Entries that are not objects, or that lack x or y, are dropped. For example,
            // [{x:0.1,y:0.2},{x:0.5}] yields one point. Values are not clamped here.
            val points = (0 until array.length()).mapNotNull { index ->
                val point = array.optJSONObject(index) ?: return@mapNotNull null
                point.optDouble("x", Double.NaN).toFloat() to point.optDouble("y", Double.NaN).toFloat()
            }.filter { (x, y) -> !x.isNaN() && !y.isNaN() }
            // Missing colour and width fall back to the literal defaults shown.
            VaskDrawingOverlayManager.addStroke(
                context,
                points,
                payload.optString("color", "#FFD600"),
                payload.optDouble("width", 3.0).toFloat(),
            )
        }
    }
}

/**
 * This clears both roles, the consent request and the pending acks, and switches the service's
 * session off. remoteControlLastStatus is left for the caller to set.
 */
private fun VaskCallController.resetRemoteControlState() {
    remoteControlActive.value = false
    remoteControlGranted.value = false
    remoteControlCallId = null
    pendingRemoteControlRequest.value = null
    pendingRemoteControlConsentCallId = null
    pendingRemoteControlAcks.clear()
    VaskRemoteControlAccessibilityService.setSessionActive(false)
}

private fun VaskCallController.sendRemoteControlSignal(call: VaskVoiceCall, type: String, payload: JSONObject) {
    // Without a token, nothing is sent and the reason is recorded in lastCallError.
    val token = tokenProvider() ?: run {
        lastCallError = "remote_control.session_expired"
        return
    }
    // Each signal is sent on a new thread, so the network call never blocks the main thread. A
    // failure is recorded in lastCallError together with the signal type.
    Thread {
        runCatching { callRepository.sendSignalRaw(token, call.id, type, payload) }
            .onFailure { lastCallError = "remote_control.send_failed:$type:${it.message}" }
    }.start()
}

private fun VaskCallController.peerDisplayName(call: VaskVoiceCall): String {
    // The peer is whichever side this user is not. Its display name is used, then its handle, then
    // "Contact" when both are null or blank.
    val isCaller = call.callerUserId == currentProfile().id
    val name = if (isCaller) call.calleeDisplayName ?: call.calleeHandle else call.callerDisplayName ?: call.callerHandle
    return name?.takeIf { it.isNotBlank() } ?: "Contact"
}

/** Full screen size in pixels, system bars included, as the gestures address it. */
private fun VaskCallController.realDisplayMetrics(): DisplayMetrics {
    val windowManager = context.getSystemService(WindowManager::class.java)
    val metrics = DisplayMetrics()
    // On Android R and later, the maximum window bounds give the full display size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowManager != null) {
        val bounds = windowManager.maximumWindowMetrics.bounds
        metrics.widthPixels = bounds.width()
        metrics.heightPixels = bounds.height()
    } else {
        // The app's metrics are copied first so the other fields are filled. getRealMetrics then
        // overwrites them with sizes that include the system bars.
        metrics.setTo(context.resources.displayMetrics)
        @Suppress("DEPRECATION")
        windowManager?.defaultDisplay?.getRealMetrics(metrics)
    }
    return metrics
}
