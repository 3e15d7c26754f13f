package com.lorranex.android.call

/**
 * Sanitized TURN-selection metadata for Android. Contains no API keys or cache tokens.
 */
data class VaskAndroidAutoTurnDiagnostics(
    val enabled: Boolean = true,
    val useCache: Boolean = true,
    val cachePresent: Boolean = false,
    val cacheValid: Boolean = false,
    val cacheRegion: String? = null,
    val fallbackRegion: String = "us",
    val selectionSource: String = "not_selected",
    val selectedRegion: String? = null,
    val selectedHost: String? = null,
    val usedCache: Boolean = false,
    val cacheUpdated: Boolean = false,
    val cacheInvalidated: Boolean = false,
    val selectionError: String = "none",
    val rttUsMs: Long? = null,
    val rttEuMs: Long? = null
)
