/*
 * Hosts the Compose messenger UI and routes notification intents into the shared local data store.
 * onCreate configures images and the edge-to-edge window, gets the store singleton, creates
 * notification channels, asks for missing runtime permissions, sets the content and then handles
 * the launching intent, while onNewIntent repeats that handling for later deliveries. onResume
 * refreshes the realtime connection, chat list, push token and reporting once activation is
 * complete. Permission answers reach diagnostics through the same request code used when asking.
 */
package com.lorranex.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import com.lorranex.android.call.GroupIncomingCallActivity
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.connectRealtimeIfNeeded
import com.lorranex.android.data.reconnectRealtime
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.notifications.VaskMessengerNotifications
import com.lorranex.android.ui.VaskTheme

class MainActivity : ComponentActivity() {
    /**
     * Nullable so lifecycle callbacks can bail out with ?: return; assigned in onCreate before
     * setContent and intent handling, which both read it.
     */
    private var store: VaskLocalDataStore? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window is created with it.
        setTheme(R.style.Theme_VAI92)
        super.onCreate(savedInstanceState)
        // Register a single application-wide ImageLoader with GifDecoder so
        // image loads can play animated GIFs without per-call setup.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components(ComponentRegistry.Builder().add(GifDecoder.Factory()).build())
                .crossfade(true)
                .build(),
        )
        // Draw edge-to-edge behind transparent system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // The contrast-enforcement property exists only from API 29; leaving it on may let the
        // system draw a scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Only with gesture navigation: hide the nav bar until the user swipes
        // it back in. With 3-button navigation the nav bar stays visible.
        if (isGestureNavigation()) {
            WindowInsetsControllerCompat(window, window.decorView).apply {
                hide(WindowInsetsCompat.Type.navigationBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Must run before setContent and handleMessengerIntent, which both read store; the
        // application context keeps the singleton from holding this activity.
        store = VaskLocalDataStore.getInstance(applicationContext)
        VaskMessengerNotifications.ensureChannels(this)
        requestStartupPermissionsIfNeeded()
        setContent {
            // remember captures the store once per composition; error("store") could fire only if
            // the field were still null, which the assignment above prevents.
            val store = remember { this@MainActivity.store ?: error("store") }
            VaskTheme(
                appearanceMode = store.appearanceMode.value,
                themeStyle = store.themeStyle.value,
            ) {
                MainContent(activity = this@MainActivity, store = store)
            }
        }
        // Handles the intent that launched the activity, such as an answer action from a call
        // notification; intents delivered later arrive through onNewIntent.
        handleMessengerIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Nothing is refreshed without a store or before activation has completed.
        val s = store ?: return
        if (!s.activationComplete.value) return
        // During an active call keep the existing realtime connection;
        // otherwise force a reconnect.
        if (s.activeCall.value != null) s.connectRealtimeIfNeeded() else s.reconnectRealtime()
        // force = true reloads the chat list from the server each time the activity returns to the
        // foreground.
        s.loadChatsRemote(force = true)
        s.registerPushTokenIfAvailable()
        s.scheduleTurnRttReporting()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later reads of intent see this delivery rather
        // than the original launch intent.
        setIntent(intent)
        handleMessengerIntent(intent)
    }

    /**
     * Records the results of the startup permission request for diagnostics.
     */
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only answers to the request made in requestStartupPermissionsIfNeeded are handled; any
        // other request code is ignored.
        if (requestCode != 9204) return
        permissions.forEachIndexed { index, permission ->
            val granted = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
            // A CAMERA result matches neither branch and is not recorded.
            when (permission) {
                Manifest.permission.POST_NOTIFICATIONS ->
                    VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "notificationPermissionGranted", granted)
                Manifest.permission.RECORD_AUDIO ->
                    store?.recordVoicePermissionForDiagnostics(granted)
            }
        }
    }

    /** True when the device uses swipe gesture navigation (navigation_mode 2). */
    fun isGestureNavigation(): Boolean {
        return try {
            // A read failure, or an absent setting that falls back to 0, reports non-gesture
            // navigation.
            Settings.Secure.getInt(contentResolver, "navigation_mode", 0) == 2
        } catch (e: Exception) {
            false
        }
    }

    private fun requestStartupPermissionsIfNeeded() {
        val needed = mutableListOf<String>()
        // Below Android 13 notifications need no runtime permission, so they count as granted and
        // are never requested.
        val notificationsGranted =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        // Recorded on every launch, so diagnostics hold the current state even when no dialog
        // appears.
        VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "notificationPermissionGranted", notificationsGranted)
        if (!notificationsGranted) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.RECORD_AUDIO
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.CAMERA
        }
        // One combined request: with audio granted but notifications and camera missing, the
        // dialog asks for POST_NOTIFICATIONS then CAMERA, and the results come back in that order
        // under code 9204.
        if (needed.isNotEmpty()) {
            requestPermissions(needed.toTypedArray(), 9204)
        }
    }

    private fun handleMessengerIntent(intent: Intent?) {
        // Intents without a store or an action are ignored; each branch below also returns early
        // when its required id extra is missing or blank.
        val s = store ?: return
        val action = intent?.action ?: return
        when (action) {
            "com.lorranex.android.action.ANSWER_CALL" -> {
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                // Sampled before the call is opened, so the callback checks the audio state from
                // the moment the answer action arrived.
                val audioAlreadyGranted =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                        PackageManager.PERMISSION_GRANTED
                val activity = this
                // Accept right away only when the permissions the call needs are already granted.
                s.openIncomingCallFromNotification(callId) { error ->
                    val incoming = activity.store?.incomingCall?.value
                    // The camera matters only for a video call; with no known incoming call or an
                    // audio-only one this is true. Example: video call, audio granted, camera
                    // denied gives false, so the call is opened but not accepted.
                    val hasCameraForAnswer =
                        incoming == null || !incoming.isVideo ||
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED
                    // Any error or missing permission leaves the call only opened, not accepted.
                    if (error == null && audioAlreadyGranted && hasCameraForAnswer) {
                        activity.store?.acceptIncomingCallFromNotification(callId)
                    }
                }
            }
            "com.lorranex.android.action.OPEN_CALL" -> {
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                // The open action is counted in diagnostics as a shown full-screen intent before
                // the call is opened.
                VaskMessengerRuntimeDiagnosticsStore.mark(applicationContext, "fullScreenIntentShown")
                s.openIncomingCallFromNotification(callId)
            }
            "com.lorranex.android.action.DECLINE_CALL" -> {
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                s.declineIncomingCallFromNotification(callId)
            }
            "com.lorranex.android.action.OPEN_MISSED_CALL" -> {
                s.requestOpenCallsFromNotification()
            }
            "com.lorranex.android.action.OPEN_CHAT" -> {
                val chatId = intent.getStringExtra("vask.extra.CHAT_ID")?.takeIf { it.isNotBlank() } ?: return
                s.requestOpenChatFromNotification(chatId)
            }
            "vask.action.ANSWER_GROUP_CALL" -> {
                // A missing group chat id becomes an empty string instead of aborting; only the
                // call id is required, and the media type falls back to "audio".
                val chatId = intent.getStringExtra("vask.extra.GROUP_CHAT_ID").orEmpty()
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                val mediaType = intent.getStringExtra("vask.extra.MEDIA_TYPE") ?: "audio"
                startActivity(
                    Intent(this, GroupIncomingCallActivity::class.java).apply {
                        setAction("vask.action.ANSWER_GROUP_CALL")
                        putExtra("vask.extra.GROUP_CHAT_ID", chatId)
                        putExtra("vask.extra.CALL_ID", callId)
                        putExtra("vask.extra.MEDIA_TYPE", mediaType)
                        // NEW_TASK allows starting from this intent path, and SINGLE_TOP lets an
                        // incoming-call activity already on top take this as a new intent instead
                        // of stacking a second one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    },
                )
            }
            "vask.action.DECLINE_GROUP_CALL" -> {
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                // Silence the invitation's notification and close the incoming-call screen.
                VaskMessengerNotifications.cancelGroupIncomingCall(this, callId)
                GroupIncomingCallActivity.finishCurrentInstance()
            }
            "vask.action.OPEN_GROUP_CALL" -> {
                val chatId = intent.getStringExtra("vask.extra.GROUP_CHAT_ID").orEmpty()
                val callId = intent.getStringExtra("vask.extra.CALL_ID")?.takeIf { it.isNotBlank() } ?: return
                // A running group call takes priority: it is reopened by its group chat id, or by
                // its own id when that is null, and this intent's ids are not used for it.
                val active = s.groupCallController.activeCall
                if (active != null) {
                    s.requestOpenGroupCallFromNotification(active.groupChatId ?: active.id)
                } else {
                    // With no active call the invitation screen opens with the same extras as the
                    // answer path, but under the open action.
                    val mediaType = intent.getStringExtra("vask.extra.MEDIA_TYPE") ?: "audio"
                    startActivity(
                        Intent(this, GroupIncomingCallActivity::class.java).apply {
                            setAction("vask.action.OPEN_GROUP_CALL")
                            putExtra("vask.extra.GROUP_CHAT_ID", chatId)
                            putExtra("vask.extra.CALL_ID", callId)
                            putExtra("vask.extra.MEDIA_TYPE", mediaType)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        },
                    )
                }
            }
        }
    }
}
