/*
 * Describes one checklist entry by id and text, unchecked unless stated.
 */
package com.lorranex.android.data

data class VaskChecklistItem(
    val id: String,
    val text: String,
    val checked: Boolean = false
)
