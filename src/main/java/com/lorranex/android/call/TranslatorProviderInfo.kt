/*
 * Describes a translator provider by its id, an availability flag, and a language map that
 * defaults to empty.
 */
package com.lorranex.android.call

data class TranslatorProviderInfo(
    val id: String,
    val available: Boolean,
    val languages: Map<String, String> = emptyMap()
)
