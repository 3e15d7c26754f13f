/*
 * Holds parsed search tracks together with the response's preview flag.
 */
package com.lorranex.android.network

data class VaskYandexSearch(
    val tracks: List<VaskYandexTrack>,
    val preview: Boolean,
)
