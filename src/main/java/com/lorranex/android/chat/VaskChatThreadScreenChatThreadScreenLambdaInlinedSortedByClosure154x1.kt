/*
 * Orders messages by their pinnedAt text, compared as strings. A null pinnedAt becomes empty and
 * so sorts before any set value; non-VaskMessage elements fail the cast.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage

import kotlin.comparisons.compareValues

class VaskChatThreadScreenChatThreadScreenLambdaInlinedSortedByClosure154x1<T> : Comparator<T> {
    override fun compare(
        lhs: T,
        rhs: T,
    ): Int {
        val lhsAt = (lhs as VaskMessage).pinnedAt.orEmpty()
        val rhsAt = (rhs as VaskMessage).pinnedAt.orEmpty()
        return compareValues(lhsAt, rhsAt)
    }
}
