package com.lorranex.android.data

/** Film / series summary. */
data class YandexMovieCard(
    val key: String,
    val displayName: String,
    val year: String?,
    val genre: String?,
    val duration: String?,
    val director: String?,
    val cast: String?,
    val description: String?,
    val posterUrl: String?,
)
