/*
 * Gives each state holder of the Backend environment screen a plain read or write function. A read
 * of value made during composition ties the reading composable to that holder, so a later write
 * through the matching function recomposes it. Reads made outside composition, such as in a click
 * handler, only return the current value.
 */
package com.lorranex.android.settings

import androidx.compose.runtime.MutableState
import com.lorranex.android.ui.VaskBackendEnvironmentMode

// Reads and writes of the Backend environment screen's state holders, as its section closures
// call them; each one reads or writes the holder's value and nothing else.

internal fun readBackendMode(state: MutableState<VaskBackendEnvironmentMode>): VaskBackendEnvironmentMode = state.value

internal fun readCustomApiBaseUrl(state: MutableState<String>): String = state.value

internal fun readHealthStatusRes(state: MutableState<Int>): Int = state.value

internal fun writeHealthStatusRes(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readLastErrorRes(state: MutableState<Int>): Int = state.value

internal fun writeLastErrorRes(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readIsChecking(state: MutableState<Boolean>): Boolean = state.value

internal fun writeIsChecking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
