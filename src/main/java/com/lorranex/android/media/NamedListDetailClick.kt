/*
 * Binds one entry to a no-argument click callback that passes the entry's name to onDetail.
 */
package com.lorranex.android.media

import com.lorranex.android.network.YandexNamedCount

private class NamedListDetailClick(private val onDetail: (String) -> Unit, private val item: YandexNamedCount) : () -> Unit { override fun invoke() { onDetail(item.name) } }
