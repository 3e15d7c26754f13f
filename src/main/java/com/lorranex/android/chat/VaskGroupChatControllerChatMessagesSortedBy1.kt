/*
 * Orders elements by VaskMessage createdAt ascending; elements of any other type fail the cast.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage

class VaskGroupChatControllerChatMessagesSortedBy1<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((a as VaskMessage).createdAt, (b as VaskMessage).createdAt)
}
