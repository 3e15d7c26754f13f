/*
 * Compose effect cleanup that resets VaskWebMedia.module to null when disposed, leaving active
 * untouched.
 */
package com.lorranex.android.media

import androidx.compose.runtime.DisposableEffectResult

class VaskWebMediaHostVaskWebModuleScreenLambdaLambdaInlinedOnDisposeClosure2x1x1 : DisposableEffectResult {
    override fun dispose() { VaskWebMedia.module = null }
}
