/*
 * Holds one book entry from a named source, as listed in VaskBookCardListPayload.cards.
 */
package com.lorranex.android.data

/**
 * Only id, title, sourceId and sourceName are required; every other field has a default.
 */
data class VaskBookCard(
    val id: String,
    val title: String,
    val authors: List<String> = emptyList(),
    val sourceId: String,
    val sourceName: String,
    val language: String? = null,
    val coverProxyUrl: String? = null,
    val formats: List<VaskBookFormatAction> = emptyList(),
    val fallbackText: String = "",
    val acquired: VaskBookAcquired? = null
)
