/*
 * Orders disk files by name for a sort, casting both elements to VaskYandexDiskFile.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskYandexDiskFile
import kotlin.comparisons.compareValues

internal class VaskMoviesScreenVaskMoviesScreenLoadLambdaLambdaInlinedSortedByClosure59x58x1<T> : Comparator<T> {
    /**
     * Compares names in natural String order, so the order is case-sensitive.
     */
    override fun compare(lhs: T, rhs: T): Int = compareValues(
        (lhs as VaskYandexDiskFile).name,
        (rhs as VaskYandexDiskFile).name,
    )
}
