package com.lorranex.android.call

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore

/**
 * Row body for a room history entry; item must be CallsHistoryItem.Room or the casts throw.
 */
// A class with a composable invoke, called from a lambda at its call site: a class that subclasses
// a @Composable function type compiles, but the Compose compiler gives it a wrong bridge method
// (AbstractMethodError when Compose calls it).
internal class VaskCallScreensCallsScreenClosure2x1x1x7x1(
    private val item: CallsHistoryItem,
    private val contactsByUserId: Map<String, VaskContact>,
    private val currentUserId: String?,
    private val store: VaskLocalDataStore,
) {
    @Composable
    operator fun invoke(p1: ColumnScope) {
        // The cast runs on every recomposition, so a non-room item fails here before anything is
        // drawn.
        val room = (item as CallsHistoryItem.Room).entry
        // Only an active room gets a join action.
        RoomHistoryRow(room, contactsByUserId, currentUserId, if ((item as CallsHistoryItem.Room).entry.call.isActive) {
            { joinOngoingRoom(store, (item as CallsHistoryItem.Room).entry.call.id) }
        } else null)
    }
}
