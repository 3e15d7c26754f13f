/*
 * Pairs a provider name with a URL; the icon is optional and defaults to null.
 */
package com.lorranex.android.data

data class VaskProviderLinkItem(
    val provider: String,
    val url: String,
    val icon: String? = null,
)
