/*
 * Carries one book format option: format, media type, action, plus nullable extras.
 */
package com.lorranex.android.data

/**
 * Equality and copy cover all six fields; the optional ones default to null.
 */
data class VaskBookFormatAction(
    val format: String,
    val mediaType: String,
    val action: String,
    val acquisitionId: String? = null,
    val disabledReason: String? = null,
    val title: String? = null,
)
