/*
 * Gets the FCM token and uploads it in two stages. registerCurrentTokenIfPossible makes sure a
 * Firebase app exists, asks FirebaseMessaging for the token asynchronously, and hands a non-blank
 * token to uploadToken. uploadToken runs the backend call on a new thread. Every outcome writes
 * diagnostics keys: whether Firebase is configured, whether an upload was attempted and succeeded,
 * and a short reason bucket for the last failure, which is cleared on success.
 */
package com.lorranex.android.notifications

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.diagnostics.VaskMessengerRuntimeDiagnosticsStore
import com.lorranex.android.network.VaskHttpException

/**
 * Uploads the device's FCM token to the backend (`PUT devices/push-token`), so pushes reach this
 * device. Each step is recorded in the messenger runtime diagnostics.
 */
object VaskPushTokenRegistrar {
    private const val TAG = "VaskPushToken"

    /** Asks Firebase for the current token and uploads it; nothing happens without Firebase options. */
    fun registerCurrentTokenIfPossible(context: Context) {
        val appContext = context.applicationContext
        val configured = runCatching {
            // initializeApp returns null when the app has no Firebase options, so configured is
            // then false; any exception also counts as not configured.
            FirebaseApp.getApps(appContext).isNotEmpty() || FirebaseApp.initializeApp(appContext) != null
        }.getOrDefault(false)
        VaskMessengerRuntimeDiagnosticsStore.mark(appContext, "firebaseConfigured", configured)
        if (!configured) {
            VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", "firebase_not_configured")
            return
        }
        runCatching {
            // Without an executor the listener runs on the main thread, which is why the upload
            // itself moves to a new thread.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                // A failed task and an empty token are both recorded as token_unavailable.
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "FCM token unavailable: ${task.exception?.message}")
                    VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", "token_unavailable")
                } else {
                    uploadToken(appContext, token)
                }
            }
        }.onFailure {
            // Only an exception from starting the request lands here; a task that fails later is
            // handled in the listener above.
            Log.w(TAG, "FCM token request failed: ${it.message}")
            VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", "token_unavailable")
        }
    }

    /** Uploads [token] on a background thread; without a session it waits for the next registration. */
    fun uploadToken(context: Context, token: String) {
        val appContext = context.applicationContext
        // Each call starts its own thread, so the store lookup and the backend call stay off the
        // caller's thread.
        Thread {
            // If the store cannot be obtained, the upload is dropped without any diagnostics
            // entry.
            val store = runCatching { VaskLocalDataStore.getInstance(appContext) }.getOrNull() ?: return@Thread
            val session = store.sessionToken()
            if (session == null) {
                VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", "no_session")
                return@Thread
            }
            VaskMessengerRuntimeDiagnosticsStore.mark(appContext, "fcmTokenUploadAttempted")
            // Any exception from the call, HTTP or otherwise, counts as a failed upload.
            runCatching { store.authRepository.upsertPushToken(session, token) }
                .onSuccess {
                    VaskMessengerRuntimeDiagnosticsStore.mark(appContext, "fcmTokenUploadSucceeded")
                    // Clearing the reason bucket on success means an earlier failure reason no
                    // longer shows after a later success.
                    VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", null)
                }
                .onFailure { error ->
                    Log.w(TAG, "Push token upload failed: ${error.message}")
                    VaskMessengerRuntimeDiagnosticsStore.mark(appContext, "fcmTokenUploadSucceeded", false)
                    // Example: a VaskHttpException with status 401 is bucketed as http_401, and
                    // any other exception, such as a timeout, as network.
                    val bucket = if (error is VaskHttpException) "http_${error.statusCode}" else "network"
                    VaskMessengerRuntimeDiagnosticsStore.markString(appContext, "fcmTokenUploadFailedReasonBucket", bucket)
                }
        }.start()
    }
}
