/*
 * Holds counts of SDP media sections, in total and for audio and video.
 */
package com.lorranex.android.call

data class SdpMediaAnalysis(
    val mediaSections: Int,
    val audioSections: Int,
    val videoSections: Int
)
