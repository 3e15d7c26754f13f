package com.lorranex.android.chat

import com.lorranex.android.data.VaskMessage

// Orders messages newest first by their creation time
class VaskAttachmentControllerPrefetchChatPreviewsInlinedSortedByDescendingClosure<T> : Comparator<T> {
    /**
     * Arguments are swapped to sort newest first; a non-VaskMessage element throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as VaskMessage).createdAt, (a as VaskMessage).createdAt)
}
