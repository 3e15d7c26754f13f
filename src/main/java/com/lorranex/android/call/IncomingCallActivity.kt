/*
 * Shows an incoming-call screen over the lock screen, wakes the display, and renders
 * IncomingCallActivityContent with the call id and action from the launching intent. onCreate and
 * onNewIntent both pass the intent through applyIntent, which writes two Compose state holders, so
 * a repeat launch recomposes the existing screen rather than building another. The companion keeps
 * the latest created instance so other code can close it with finishCurrentInstance. Most steps
 * also record a diagnostics marker.
 */
package com.lorranex.android.call

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.reconnectRealtime
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.ui.VaskTheme

class IncomingCallActivity : ComponentActivity() {
    private lateinit var store: VaskLocalDataStore
    /**
     * Compose state, so writes from applyIntent after setContent recompose the content with the
     * new values.
     */
    private val currentAction = mutableStateOf<String?>(null)
    private val currentCallId = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so finishCurrentInstance can reach this screen at once; a newer instance
        // replaces an older one here.
        currentInstance = this
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallActivityOnCreate")
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallFullScreenIntentLaunched")
        configureLockedCallWindow()
        store = VaskLocalDataStore.getInstance(applicationContext)
        store.reconnectRealtime()
        // Runs before setContent so the first composition reads this intent's values instead of
        // the null defaults.
        applyIntent(intent)

        setContent {
            VaskTheme(appearanceMode = store.appearanceMode.value, themeStyle = store.themeStyle.value) {
                IncomingCallActivityContent(
                    store = store,
                    callId = currentCallId.value.orEmpty(),
                    action = currentAction.value ?: "com.lorranex.android.action.OPEN_CALL",
                    onFinish = { finishAndRemoveTask() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallActivityOnNewIntent")
        // Replaces the stored intent so later getIntent calls see this one, not the original
        // launch intent.
        setIntent(intent)
        applyIntent(intent)
    }

    private fun configureLockedCallWindow() {
        // API 27 and up use the Activity methods; older versions fall back to the deprecated
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keep-screen-on is added on every API level, outside the version branch.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallActivityTurnScreenOnRequested")
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallTurnScreenOnRequested")
    }

    private fun applyIntent(intent: Intent?) {
        // A null intent or missing extra yields an empty string, which the marker below records as
        // no call id.
        val callId = intent?.getStringExtra("vask.extra.CALL_ID").orEmpty()
        val action = intent?.action ?: "com.lorranex.android.action.OPEN_CALL"
        currentAction.value = action
        currentCallId.value = callId
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallActivityLaunched")
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "incomingCallActivityCallIdPresent", callId.isNotBlank())
        VaskMessengerRuntimeDiagnosticsStore.markDeviceState(applicationContext)
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        VaskMessengerRuntimeDiagnosticsStore.mark(
            applicationContext,
            "incomingCallActivityShownWhileLocked",
            keyguardManager?.isKeyguardLocked == true,
        )
        // Checks the real intent action, so a null intent that only got the default action is not
        // counted as a notification tap.
        if (intent?.action == "com.lorranex.android.action.OPEN_CALL") {
            VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "notificationTapOpenedIncomingCallActivity")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A newer instance may already have taken the slot; clearing it then would leave that one
        // unreachable.
        if (currentInstance === this) {
            currentInstance = null
        }
    }

    companion object {
        /**
         * Volatile so the latest assignment is seen by whichever thread calls
         * finishCurrentInstance.
         */
        @Volatile
        var currentInstance: IncomingCallActivity? = null
            private set

        fun finishCurrentInstance() {
            // Does nothing when no instance is registered.
            val activity = currentInstance ?: return
            activity.finishAndRemoveTask()
            VaskMessengerRuntimeDiagnosticsStore.mark(
                activity.applicationContext,
                "incomingCallActivityFinishedOnPeerDisconnect",
            )
        }
    }
}
