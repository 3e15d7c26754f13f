/*
 * Immutable game entry: string resource ids, stream URL and an optional room id.
 */
package com.lorranex.android.games

data class VaskGame(
    val id: String,
    val titleRes: Int,
    val descriptionRes: Int,
    val streamUrl: String,
    val roomId: String? = null,
)
