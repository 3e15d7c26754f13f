package com.lorranex.android.call

import kotlin.comparisons.compareValues

// Orders candidates by their measured round-trip time (third component).
class VaskAndroidAutoTurnSelectByRttInlinedSortedByClosure<T> : Comparator<Triple<String, Int?, Long?>> {
    /**
     * compareValues puts a null round-trip time before any measured value, so unmeasured
     * candidates sort first.
     */
    override fun compare(a: Triple<String, Int?, Long?>, b: Triple<String, Int?, Long?>): Int = compareValues(a.third, b.third)
}
