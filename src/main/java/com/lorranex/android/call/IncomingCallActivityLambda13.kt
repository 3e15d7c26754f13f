/*
 * Bundles the arguments for onLaunchClicked into a no-argument function object that can be passed
 * as a plain click handler. Its launcher takes a string array and returns a map of string keys to
 * booleans, the same map shape IncomingCallActivityLambda12 receives.
 */
package com.lorranex.android.call

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore

class IncomingCallActivityLambda13(
        val store: VaskLocalDataStore,
        val context: Context,
        val label: String,
        val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        val pendingIntent: MutableState<String?>,
        val statusMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        return onLaunchClicked(
                store = store,
                context = context,
                label = label,
                launcher = launcher,
                pendingIntent = pendingIntent,
                statusMessage = statusMessage
        )
    }
}
