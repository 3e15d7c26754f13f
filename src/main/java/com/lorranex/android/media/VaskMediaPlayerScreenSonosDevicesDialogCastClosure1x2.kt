/*
 * Calls onCastStarted when one was given; with null it does nothing and returns null instead of
 * Unit.
 */
package com.lorranex.android.media

import kotlinx.coroutines.CoroutineScope

internal class VaskMediaPlayerScreenSonosDevicesDialogCastClosure1x2(
    private val onCastStarted: (() -> Unit)?,
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return onCastStarted?.invoke()
    }
}
