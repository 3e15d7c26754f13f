package com.lorranex.android.media

import com.lorranex.android.network.YandexNamedCount

/**
 * Wraps a per-item key function into an index-based key lookup over a fixed list.
 */
internal class NamedListKey(private val key: (YandexNamedCount) -> Any, private val items: List<YandexNamedCount>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
