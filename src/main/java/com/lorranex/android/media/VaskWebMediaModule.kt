package com.lorranex.android.media

/** Web media services that can back the web media module. */
enum class VaskWebMediaModule { Spotify, YouTubeMusic, YandexMusic }
