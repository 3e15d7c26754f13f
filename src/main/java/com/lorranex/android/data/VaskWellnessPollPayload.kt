/*
 * Data holder for a list of poll questions, empty by default.
 */
package com.lorranex.android.data

data class VaskWellnessPollPayload(
    val polls: List<VaskWellnessPollItem> = emptyList(),
)
