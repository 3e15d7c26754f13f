/*
 * Holds a table as an optional title, optional headers and string rows.
 */
package com.lorranex.android.data

data class VaskTablePayload(
    val title: String? = null,
    val headers: List<String>? = null,
    val rows: List<List<String>> = emptyList(),
)
