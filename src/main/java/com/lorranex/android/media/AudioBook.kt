/*
 * Holds a name paired with its list of YandexTrack entries.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexTrack

data class AudioBook(val name: String, val tracks: List<YandexTrack>)
