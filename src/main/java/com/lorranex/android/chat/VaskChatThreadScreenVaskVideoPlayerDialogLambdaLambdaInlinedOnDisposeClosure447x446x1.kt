/*
 * On dispose, shows the system bars again on the window of the activity hosting view.
 */
package com.lorranex.android.chat

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class VaskChatThreadScreenVaskVideoPlayerDialogLambdaLambdaInlinedOnDisposeClosure447x446x1(
    private val view: View,
) : DisposableEffectResult {
    /**
     * If view's context is not itself an Activity, the safe cast yields null and nothing happens.
     */
    override fun dispose() {
        (view.context as? Activity)?.let { activity ->
            WindowCompat.getInsetsController(activity.window, view).apply {
                show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
