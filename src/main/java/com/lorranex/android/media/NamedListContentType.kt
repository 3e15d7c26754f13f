/*
 * Wraps a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexNamedCount

internal class NamedListContentType(private val contentType: (YandexNamedCount) -> Any?, private val items: List<YandexNamedCount>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
