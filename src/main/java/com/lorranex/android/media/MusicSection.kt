/*
 * Lists music sections, each carrying a display title; the Playlist constant shows the title
 * "Folders".
 */
package com.lorranex.android.media

enum class MusicSection(val title: String) {
    VaskPlay("Vask: play"),
    Songs("Songs"),
    Playlists("Playlists"),
    Playlist("Folders"),
    Genre("Genre"),
    Years("Years"),
    Podcasts("Podcasts"),
    Recents("Recently added"),
    Audiobooks("Audiobooks")
}
