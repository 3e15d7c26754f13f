/*
 * Keeps a local list of liked track paths in shared preferences and queues "like"/"unlike"
 * operations for the server, keyed by path. toggle changes local state at once, records the
 * pending op and starts a background flush. flush sends each op and drops it only after a 2xx
 * response. sync flushes first, then overlays still-pending ops on the server list, so unconfirmed
 * local changes survive.
 */
package com.lorranex.android.media

import android.content.Context
import android.util.Log
import com.lorranex.android.network.YandexMusicRepository
import java.text.Normalizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object VaskLikeStore {
    private const val PREFS = "vask_likes"
    private const val KEY_PATHS = "likedPaths"
    private const val KEY_OPS = "likeOps"
    /**
     * SupervisorJob keeps one failing flush from cancelling other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

    fun localPaths(context: Context): List<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATHS, null) ?: return emptyList()
        // Corrupt JSON yields an empty list instead of throwing; empty entries are dropped.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }
        }.getOrElse { emptyList() }
    }

    private fun saveLocal(context: Context, paths: List<String>) {
        val arr = JSONArray()
        paths.forEach { arr.put(it) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PATHS, arr.toString()).apply()
    }

    // Pending server operations: path -> "like" / "unlike"
    private fun ops(context: Context): MutableMap<String, String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_OPS, null)
            ?: return mutableMapOf<String, String>()
        // Unparseable stored ops are treated as none pending.
        return runCatching {
            val obj = JSONObject(raw)
            val map = mutableMapOf<String, String>()
            val it = obj.keys()
            while (it.hasNext()) { val k = it.next(); map[k] = obj.optString(k) }
            map
        }.getOrElse { mutableMapOf() }
    }

    private fun saveOps(context: Context, ops: Map<String, String>) {
        val obj = JSONObject()
        ops.forEach { (k, v) -> obj.put(k, v) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_OPS, obj.toString()).apply()
    }

    fun toggle(context: Context, path: String, baseUrl: String, token: String): Boolean {
        val paths = localPaths(context).toMutableList()
        // Paths are compared in NFC form, so composed and decomposed spellings match; removeAll
        // collapses every equivalent entry, and a new like goes to the front.
        val wasLiked = paths.any { nfc(it) == nfc(path) }
        paths.removeAll { nfc(it) == nfc(path) }
        if (!wasLiked) paths.add(0, path)
        saveLocal(context, paths)
        val o = ops(context)
        // A later toggle overwrites the earlier op for the same path, so like then unlike before a
        // flush sends only "unlike".
        o[path] = if (wasLiked) "unlike" else "like"
        saveOps(context, o)
        Log.i("VaskLike", "toggle -> ${if (wasLiked) "unlike" else "like"} (pending=${o.size}) ${path.takeLast(36)}")
        scope.launch { flush(context, baseUrl, token) }
        // Returns the new liked state.
        return !wasLiked
    }

    suspend fun flush(context: Context, baseUrl: String, token: String) {
        val snapshot = ops(context)
        if (snapshot.isEmpty()) return
        for ((path, act) in snapshot) {
            // Exceptions and non-2xx codes leave the op queued for the next flush.
            val code = runCatching { YandexMusicRepository.setLiked(baseUrl, token, path, act == "like") }.getOrNull()
            if (code != null && code in 200..299) {
                // Only drop the op if it wasn't replaced while the request was in flight
                val cur = ops(context)
                if (cur[path] == act) { cur.remove(path); saveOps(context, cur) }
                Log.i("VaskLike", "flushed $act ${path.takeLast(36)}")
            }
        }
    }

    fun merge(context: Context, serverPaths: List<String>): MutableList<String> {
        val merged = serverPaths.toMutableList()
        // Example: server [a, b] with ops {b: unlike, c: like} removes b and puts c first, giving
        // [c, a].
        ops(context).forEach { (path, act) ->
            merged.removeAll { nfc(it) == nfc(path) }
            if (act == "like") merged.add(0, path)
        }
        saveLocal(context, merged)
        return merged
    }

    suspend fun sync(context: Context, baseUrl: String, token: String): List<String> {
        flush(context, baseUrl, token)
        val server = runCatching { YandexMusicRepository.fetchLikedPaths(baseUrl, token) }.getOrNull()
        // If the fetch fails, the cached local list is returned unchanged.
        return if (server != null) merge(context, server) else localPaths(context)
    }
}
