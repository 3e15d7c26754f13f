/*
 * Any mode other than NONE turns on the direct and relay flags, and its region picks the first
 * production node with a matching region. The mode is saved in shared preferences as its raw
 * string, so current and setCurrent must use the same file and key.
 */
package com.lorranex.android

import android.content.Context
import com.lorranex.android.network.VaskNodeSelector

/**
 * Routing test modes: NONE leaves node, tunnel and relay selection automatic; a forced mode pins the
 * API node and the TURN relay of its region, goes direct without the Xray tunnel and relays every
 * call. The mode is kept in the app's settings.
 */
enum class VaskABTestMode(val rawValue: String, val displayName: String, val relayRegion: String?) {
    NONE("none", "Auto", null),
    FORCE_RU("ru", "Russia", "ru"),
    FORCE_EU("eu", "Europe", "eu");

    val isActive: Boolean get() = this != NONE
    val disableXray: Boolean get() = isActive
    val forceRelay: Boolean get() = isActive
    val apiBase: String? get() = relayRegion?.let { region -> VaskNodeSelector.productionNodes.firstOrNull { it.region == region }?.apiBase }
    val wsBase: String? get() = apiBase?.replaceFirst("https://", "wss://")

    companion object {
        private const val PREFS = "vask-local-settings"
        private const val KEY = "vask.abTestMode"

        fun current(context: Context): VaskABTestMode {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
            // A missing key or an unknown stored value falls back to NONE.
            return entries.firstOrNull { it.rawValue == raw } ?: NONE
        }

        fun setCurrent(context: Context, mode: VaskABTestMode) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.rawValue).apply()
        }
    }
}
