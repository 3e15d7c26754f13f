/*
 * A bounded, lock-guarded event log: append records to logcat and to memory, readers copy under
 * the same monitor, and generation lets pollers detect changes.
 */
package com.lorranex.android.ui

import android.util.Log
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * In-memory log of app events shown on the Live Logs screen and uploaded with a diagnostics
 * report. Each appended line gets a time-of-day prefix and is also written to logcat; only the
 * newest [MAX_LINES] lines are kept. The generation counter changes on every append and clear, so
 * a screen polling it can tell when to re-read the text. Safe to call from any thread.
 */
object VaskLiveLog {
    private const val TAG = "VaskLiveLog"
    /**
     * Each append adds one line, so once full, the loop drops exactly the single oldest line.
     */
    private const val MAX_LINES = 20_000
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    private val lines = ArrayDeque<String>()
    private var generation = 0L

    fun append(message: String) {
        Log.d(TAG, message)
        // The timestamp is taken before locking, so lines are kept in lock order, which under
        // concurrent appends can differ slightly from time order.
        val line = "${LocalTime.now().format(timeFormat)} $message"
        synchronized(this) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
            generation++
        }
    }

    /** Every kept line, oldest first, one per text line. */
    fun snapshot(): String = synchronized(this) { lines.joinToString("\n") }

    /** The newest [limit] lines, oldest first. */
    fun recent(limit: Int): String = synchronized(this) { lines.toList().takeLast(limit).joinToString("\n") }

    fun count(): Int = synchronized(this) { lines.size }

    fun currentGeneration(): Long = synchronized(this) { generation }

    fun clear() {
        synchronized(this) {
            lines.clear()
            // Clearing also bumps generation so a poller notices the now-empty log.
            generation++
        }
    }
}
