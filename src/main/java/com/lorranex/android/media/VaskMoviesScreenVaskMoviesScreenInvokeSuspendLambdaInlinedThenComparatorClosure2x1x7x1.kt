/*
 * Chains a second key onto any base comparator, such as the directory-first one, by consulting
 * naturalCompare on names only when the base returns zero.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskYandexDiskFile
import java.util.Comparator

// Falls back to natural name order when the base comparator ties
class VaskMoviesScreenVaskMoviesScreenInvokeSuspendLambdaInlinedThenComparatorClosure2x1x7x1(private val comparator: Comparator<VaskYandexDiskFile>) : Comparator<VaskYandexDiskFile> {
    public override fun compare(a: VaskYandexDiskFile, b: VaskYandexDiskFile): Int {
        val result: Int = this.comparator.compare(a, b);
        // Two directories tie in the base comparator, so their names decide. A directory against a
        // file keeps the base's nonzero result, and their names are never compared.
        return if (if (result != 0) false else true) naturalCompare(a.name, b.name) else result;
    }
}
