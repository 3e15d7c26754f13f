/*
 * Orders lyrics lines by their millisecond timestamp, earliest first, for playback order.
 */
package com.lorranex.android.media

import com.lorranex.android.media.VaskMediaPlayerController.VaskLyricsLine

class Id3FrameTimeComparator : Comparator<VaskLyricsLine> {
        override fun compare(a: VaskLyricsLine, b: VaskLyricsLine) = a.timeMs.compareTo(b.timeMs)
    }
