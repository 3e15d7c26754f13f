/*
 * Describes one audio track by index, display label and an optional language.
 */
package com.lorranex.android.media

internal data class MovieAudioTrack(val index: Int, val language: String?, val label: String)
