/*
 * Holds one emoji reaction and the id of the user who left it.
 */
package com.lorranex.android.data

data class VaskMessageReaction(
    val userId: String,
    val emoji: String,
)
