/*
 * Turns a result callback into a function object: each call hands the map of string keys to
 * booleans to onPermissionsResult, together with the store, context, label and two state holders
 * captured when it was built.
 */
package com.lorranex.android.call

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorranex.android.data.VaskLocalDataStore

class IncomingCallActivityLambda12(val store: VaskLocalDataStore,
                                   val context: Context,
                                   val label: String,
                                   val pendingIntent: MutableState<String?>,
                                   val statusMessage: MutableState<String?>) : (Map<String, Boolean>) -> Unit {
  override fun invoke(p1: Map<String, Boolean>) {
    return onPermissionsResult(store = store, context = context, label = label, pendingIntent = pendingIntent, statusMessage = statusMessage, results = p1)
  }
}
