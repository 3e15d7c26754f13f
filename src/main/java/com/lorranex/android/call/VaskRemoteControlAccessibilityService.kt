package com.lorranex.android.call

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

/**
 * Carries out the peer's remote-control commands (taps and swipes in screen pixels) as gestures
 * on this device. Commands run only while a session granted by the user is active.
 */
class VaskRemoteControlAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun dispatch(path: Path, durationMs: Long): Boolean {
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L)))
            .build()
        return dispatchGesture(gesture, null, null)
    }

    companion object {
        @Volatile private var instance: VaskRemoteControlAccessibilityService? = null
        @Volatile private var sessionActive = false

        /** True once the user has enabled the service in the accessibility settings. */
        val isConnected: Boolean
            get() = instance != null

        fun setSessionActive(active: Boolean) {
            sessionActive = active
        }

        /**
         * Performs {"action":"tap","x","y"} or {"action":"swipe","fromX","fromY","toX","toY",
         * "durationMs"}; false when no session is active, the service is off, the action is unknown
         * or the system refuses the gesture.
         */
        fun perform(command: JSONObject): Boolean {
            if (!sessionActive) return false
            val service = instance ?: return false
            return runCatching {
                when (command.optString("action")) {
                    "tap" -> {
                        val path = Path().apply {
                            moveTo(command.optInt("x").toFloat(), command.optInt("y").toFloat())
                        }
                        service.dispatch(path, 50L)
                    }
                    "swipe" -> {
                        val path = Path().apply {
                            moveTo(command.optInt("fromX").toFloat(), command.optInt("fromY").toFloat())
                            lineTo(command.optInt("toX").toFloat(), command.optInt("toY").toFloat())
                        }
                        service.dispatch(path, command.optLong("durationMs", 250L))
                    }
                    else -> false
                }
            }.getOrDefault(false)
        }
    }
}
