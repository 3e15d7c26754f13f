/*
 * Holds the context, store, optional contact and the two pending-map state holders as a
 * one-argument function object. Invoking it passes them, with a map of string keys to booleans, to
 * handleMapResult.
 */
package com.lorranex.android.chat

import android.content.Context

import com.lorranex.android.data.VaskContact
import com.lorranex.android.data.VaskLocalDataStore

class VaskChatThreadScreenLambda17(
    private val context: Context,
    private val store: VaskLocalDataStore,
    private val contact: VaskContact?,
    private val pendingMapMessageId: androidx.compose.runtime.MutableState<String?>,
    private val pendingMapLocation: androidx.compose.runtime.MutableState<String?>
) : Function1<Map<String, Boolean>, kotlin.Unit> {
    override fun invoke(p1: Map<String, Boolean>) {
        com.lorranex.android.chat.handleMapResult(context, store, contact, pendingMapMessageId, pendingMapLocation, p1)
    }
}
