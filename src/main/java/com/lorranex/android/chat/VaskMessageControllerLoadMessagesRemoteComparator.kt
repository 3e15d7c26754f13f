/*
 * Supplies the ordering loadMessagesRemote uses to apply fetched messages by createdAt.
 */
package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders messages by creation time, oldest first. */
class VaskMessageControllerLoadMessagesRemoteLambdaLambdaLambdaInlinedSortedByClosure21x18x17x1<T> : Comparator<T> {
    /**
     * compareValues places a null createdAt before any value.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as VaskMessage).createdAt, (b as VaskMessage).createdAt)
}
