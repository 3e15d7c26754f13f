package com.lorranex.android.ui

/**
 * A duration in whole seconds as a player shows it: "m:ss" under an hour (75 gives "1:15"),
 * "h:mm:ss" from an hour on (3725 gives "1:02:05"). A negative value counts as zero.
 */
fun durationText(seconds: Long): String {
    val total = seconds.coerceAtLeast(0L)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
