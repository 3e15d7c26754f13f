/*
 * Wraps a list of provider link items, which is empty when none is passed.
 */
package com.lorranex.android.data

data class VaskProviderLinksPayload(val items: List<VaskProviderLinkItem> = emptyList())
