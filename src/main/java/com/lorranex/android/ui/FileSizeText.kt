package com.lorranex.android.ui

import java.util.Locale

/**
 * A byte count for display in binary units with one decimal above bytes, e.g. 512 gives "512 B",
 * 1536 gives "1.5 KB" and 3_500_000 gives "3.3 MB".
 */
fun Long.fileSizeText(): String {
    if (this < 1024L) return "$this B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = this / 1024.0
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}
