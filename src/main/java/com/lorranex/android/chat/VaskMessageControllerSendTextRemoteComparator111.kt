package com.lorranex.android.chat

import com.lorranex.android.data.DevicePublicKey
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders device keys by key creation time, newest first. */
class VaskMessageControllerSendTextRemoteLambdaLambdaInlinedSortedByDescendingClosure117x111x1<T> : Comparator<T> {
    /**
     * The arguments are swapped in the comparison, so a later keyCreatedAt sorts first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as DevicePublicKey).keyCreatedAt, (a as DevicePublicKey).keyCreatedAt)
}
