/*
 * Keeps the call history as Compose snapshot state and refreshes it from the repository on a
 * background thread, posting results back through the main handler. A generation counter, bumped
 * by clear, drops the results of loads started before that clear. replaceLocal and upsertCall edit
 * the same list directly.
 */
package com.lorranex.android.call

import android.os.Handler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.lorranex.android.R
import com.lorranex.android.data.VaskCallRepository
import com.lorranex.android.data.VaskVoiceCall

class VaskCallHistoryController(
    private val mainHandler: Handler,
    private val tokenProvider: () -> String?,
    private val callRepository: VaskCallRepository,
    private val onRemoteCallsLoaded: (List<VaskVoiceCall>) -> Unit = {},
    private val saveAsync: () -> Unit,
) {
    val calls = mutableStateListOf<VaskVoiceCall>()
    val callsLoading = mutableStateOf(false)
    val callsErrorRes = mutableStateOf<Int?>(null)
    private var lastCallsLoadAtMs: Long = 0L
    // Each load captures this value, and its posted callbacks do nothing if clear has changed it
    // since.
    private var loadGeneration: Int = 0

    // Sets the time the freshness check measures from, so a non-empty list loaded within 30 s
    // skips non-forced loads.
    fun seedLastLoadAt(ms: Long) {
        lastCallsLoadAtMs = ms
    }

    fun clear() {
        calls.clear()
        callsLoading.value = false
        callsErrorRes.value = null
        lastCallsLoadAtMs = 0L
        loadGeneration++
    }

    fun replaceLocal(localCalls: List<VaskVoiceCall>) {
        calls.clear()
        calls.addAll(localCalls)
    }

    fun loadCallsRemote(force: Boolean = false) {
        // Without a token nothing happens, not even the loading flag.
        val authToken = tokenProvider() ?: return
        val now = System.currentTimeMillis()
        // Example: last load at 100000 ms, now 120000 ms, so 20000 < 30000 and a non-forced call
        // returns; an empty list always fetches.
        if (!force && calls.isNotEmpty() && now - lastCallsLoadAtMs < ANDROID_CALL_HISTORY_REMOTE_DATA_FRESH_MS) return
        // Only one fetch runs at a time, and a call made while loading is ignored even with force.
        if (callsLoading.value) return
        callsLoading.value = true
        callsErrorRes.value = null
        val generation = loadGeneration

        Thread {
            val errorRes: Int? = runCatching {
                val fetched = callRepository.fetchCalls(token = authToken, maxItems = ANDROID_MAX_CALL_HISTORY_ITEMS)
                // The list is replaced before the callback and the save, all on the handler's
                // thread.
                mainHandler.post {
                    if (generation != loadGeneration) return@post
                    calls.clear()
                    calls.addAll(fetched)
                    lastCallsLoadAtMs = System.currentTimeMillis()
                    onRemoteCallsLoaded(fetched)
                    saveAsync()
                }
                // null means success; any exception from fetchCalls becomes the failure string
                // resource.
                null
            }.getOrElse { R.string.failed_to_load_calls }
            // Posted after the data post, so the list is already updated when loading ends.
            mainHandler.post {
                if (generation != loadGeneration) return@post
                callsErrorRes.value = errorRes
                callsLoading.value = false
            }
        }.start()
    }

    // A known id is replaced in place, and an unseen id is inserted at the top.
    fun upsertCall(call: VaskVoiceCall) {
        val existIndex = calls.indexOfFirst { it.id == call.id }
        if (existIndex >= 0) calls[existIndex] = call else calls.add(0, call)
    }
}
