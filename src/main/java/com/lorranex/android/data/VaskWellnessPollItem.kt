package com.lorranex.android.data

/**
 * Single poll question.
 *
 * [options] defaults to an empty list.
 */
data class VaskWellnessPollItem(
    val key: String,
    val text: String,
    val options: List<String> = emptyList(),
)
