/*
 * Supplies the ordering behind messagesFor, giving each chat's rows in time order.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders messages by creation time, oldest first. */
class VaskMessageControllerMessagesForInlinedSortedByClosure<T> : Comparator<T> {
    /**
     * A null createdAt sorts ahead of any set time.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as VaskMessage).createdAt, (b as VaskMessage).createdAt)
}
