package com.lorranex.android.chat

import com.lorranex.android.data.DevicePublicKey
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders device keys by key creation time, newest first. */
class VaskMessageControllerSendTextRemoteLambdaLambdaLambdaInlinedSortedByDescendingClosure117x111x103x1<T> : Comparator<T> {
    /**
     * The swapped b, a order reverses the comparison, so the newest keyCreatedAt comes first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as DevicePublicKey).keyCreatedAt, (a as DevicePublicKey).keyCreatedAt)
}
