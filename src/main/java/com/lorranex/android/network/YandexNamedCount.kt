/*
 * Immutable pair of a name and its integer count; equality and hashing use both values.
 */
package com.lorranex.android.network

data class YandexNamedCount(
    val name: String,
    val count: Int,
)
