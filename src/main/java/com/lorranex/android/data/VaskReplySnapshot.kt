/*
 * Holds a replied-to message's details; only id is required, and the other fields default to null,
 * false or the Text kind.
 */
package com.lorranex.android.data

data class VaskReplySnapshot(
    val id: String,
    val authorId: String? = null,
    val authorName: String? = null,
    val kind: VaskMessageKind = VaskMessageKind.Text,
    val text: String? = null,
    val deleted: Boolean = false,
    val encrypted: Boolean = false,
    val attachmentContentType: String? = null,
    val attachmentFileName: String? = null,
    val duration: Long? = null,
)
