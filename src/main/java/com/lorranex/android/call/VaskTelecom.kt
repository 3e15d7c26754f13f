package com.lorranex.android.call

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.launch

/**
 * Holds the androidx.core.telecom control scope of the call the system knows about, so call
 * state can be mirrored to Telecom. The scope is set by the code that adds the call through
 * CallsManager.addCall and cleared when that call ends.
 */
object VaskTelecom {
    @Volatile
    var controlScope: CallControlScope? = null

    /** Marks the Telecom call active; a no-op while no call is registered. */
    fun sync() {
        controlScope?.launch(block = VaskTelecomSyncClosure())
    }
}
