/*
 * Bundles song and recent-track lists with named-count lists for playlists, genres, years and
 * artists.
 */
package com.lorranex.android.network

data class YandexLibrary(
    val songs: List<YandexTrack>,
    val playlists: List<YandexNamedCount>,
    val genres: List<YandexNamedCount>,
    val years: List<YandexNamedCount>,
    val artists: List<YandexNamedCount>,
    val recents: List<YandexTrack>,
)
