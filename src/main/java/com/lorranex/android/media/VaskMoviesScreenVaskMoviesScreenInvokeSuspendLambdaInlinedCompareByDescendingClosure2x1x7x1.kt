/*
 * Orders files by isDirectory alone, leaving entries of the same kind tied for a follow-up
 * comparator.
 */
package com.lorranex.android.media

import com.lorranex.android.data.VaskYandexDiskFile
import java.util.Comparator
import kotlin.comparisons.compareValues

// Directories sort before files
class VaskMoviesScreenVaskMoviesScreenInvokeSuspendLambdaInlinedCompareByDescendingClosure2x1x7x1 : Comparator<VaskYandexDiskFile> {
    public override fun compare(a: VaskYandexDiskFile, b: VaskYandexDiskFile): Int {
        // The arguments are swapped because false sorts before true. For example, directory a
        // against file b gives compareValues(false, true), a negative result.
        return compareValues(b.isDirectory, a.isDirectory);
    }
}
