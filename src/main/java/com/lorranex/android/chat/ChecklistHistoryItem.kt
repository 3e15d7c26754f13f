/*
 * Pairs a message id and title with done and total counts.
 */
package com.lorranex.android.chat

data class ChecklistHistoryItem(
    val messageId: String,
    val title: String,
    val done: Int,
    val total: Int,
)
