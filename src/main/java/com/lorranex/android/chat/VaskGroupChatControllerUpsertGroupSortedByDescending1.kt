/*
 * Orders elements by VaskGroupChat updatedAt descending by comparing b to a; other types fail the
 * cast.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskGroupChat

class VaskGroupChatControllerUpsertGroupSortedByDescending1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as VaskGroupChat).updatedAt, (a as VaskGroupChat).updatedAt)
}
