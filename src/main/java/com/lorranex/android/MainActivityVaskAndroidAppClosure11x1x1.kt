/*
 * Wraps the store's error-clearing call as a no-argument function that can serve directly as a
 * click handler.
 */
package com.lorranex.android

import com.lorranex.android.data.VaskLocalDataStore

/** The error dialog's OK button: clears the store's local error, which closes the dialog. */
internal class MainActivityVaskAndroidAppClosure11x1x1(private val store: VaskLocalDataStore) : () -> Unit {
    override fun invoke() {
        store.clearLocalError()
    }
}
