/*
 * Dispose result that shows the system bars again on the activity's window. A null activity or
 * window makes it do nothing.
 */
package com.lorranex.android.games

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

class VaskNekoStreamVaskGameStreamNativeScreenLambdaLambdaInlinedOnDisposeClosure13x12x1(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
