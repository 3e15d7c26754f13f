/*
 * Wraps fetchDevStatus as a suspending function of a coroutine scope; the scope is ignored and
 * only the held store gets passed on.
 */
package com.lorranex.android.settings

import com.lorranex.android.data.VaskLocalDataStore

import kotlinx.coroutines.CoroutineScope

internal class VaskSettingsDetailScreensAboutScreenClosure1x1x1(private val store: VaskLocalDataStore) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = fetchDevStatus(store)
}
