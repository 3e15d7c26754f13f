package com.lorranex.android.chat

import com.lorranex.android.data.DevicePublicKey
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders device keys by key creation time, newest first. */
class VaskMessageControllerSendTextRemoteLambdaLambdaLambdaInlinedSortedByDescendingClosure117x111x107x1<T> : Comparator<T> {
    /**
     * Casts to DevicePublicKey; because b is compared before a, newer keys sort ahead of older
     * ones.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as DevicePublicKey).keyCreatedAt, (a as DevicePublicKey).keyCreatedAt)
}
