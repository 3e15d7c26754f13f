package com.lorranex.android.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lorranex.android.R
import com.lorranex.android.contacts.VaskRemoteErrorCard
import com.lorranex.android.data.VaskLocalDataStore

// Error card for the calls list; retrying reloads the calls from the remote.
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallScreensCallsScreenClosure2x1x1x5(private val store: VaskLocalDataStore) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val rawErr = store.callsErrorRes.value
        // A null error id still shows a card, falling back to the generic calls load failure
        // message.
        val err = rawErr ?: R.string.failed_to_load_calls
        val store = store
        // The retry passes true to loadCallsRemote; the card itself keeps no retry state.
        VaskRemoteErrorCard(err, { store.loadCallsRemote(true) })
    }
}
