package com.lorranex.android.call

import android.app.Activity
import android.os.Build
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Undoes what the group call screen set on entry: keep-screen-on and the lock-screen flags.
internal class VaskGroupCallScreenVaskGroupCallScreenLambdaLambdaLambdaInlinedOnDisposeClosure77x36x35x1(
    private val view: View,
    private val host: Activity?,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        val activity = host ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Each flag is cleared on its own, so a failure on one still clears the other.
            runCatching { activity.setShowWhenLocked(false) }
            runCatching { activity.setTurnScreenOn(false) }
        }
    }
}
