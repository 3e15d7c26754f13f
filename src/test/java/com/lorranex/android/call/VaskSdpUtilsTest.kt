/*
 * Checks the SDP helpers on a hand-built offer. It covers counting media sections by kind,
 * labelling each video section with its port and direction, and rewriting video sections so they
 * are rejected.
 */
package com.lorranex.android.call

import org.junit.Assert.assertEquals
import org.junit.Test

/** The SDP helpers the call service runs on a remote offer and on an audio-only answer. */
class VaskSdpUtilsTest {
    /**
     * Four m-lines: audio, a video with conflicting direction attributes, a data channel, and a
     * video with no direction. Lines are CRLF-joined and end with a CRLF.
     */
    private val offer = listOf(
        "v=0",
        "m=audio 9 UDP/TLS/RTP/SAVPF 111",
        "a=sendrecv",
        "m=video 9 UDP/TLS/RTP/SAVPF 96",
        "a=mid:1",
        "a=sendonly",
        "a=recvonly",
        "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
        "m=video 9 UDP/TLS/RTP/SAVPF 97",
        "a=mid:3",
    ).joinToString("\r\n") + "\r\n"

    @Test
    fun sectionsAreCountedAndVideoDirectionsLabelled() {
        // The application section counts only toward mediaSections.
        assertEquals(SdpMediaAnalysis(mediaSections = 4, audioSections = 1, videoSections = 2), analyzeSdpMediaSections(offer))
        // The last direction attribute of a section wins; a section without one is "unspecified".
        assertEquals("port9_recvonly_port9_unspecified", videoSectionDirections(offer))
        assertEquals("no_video_mline", videoSectionDirections("v=0\nm=audio 9 RTP 0\na=sendrecv\n"))
    }

    @Test
    fun rejectingVideoZeroesThePortAndLeavesOneInactiveLine() {
        // Each video m-line gets port 0, its direction lines are removed and one a=inactive closes
        // the section. Audio and the data channel stay as they were.
        val expected = listOf(
            "v=0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111",
            "a=sendrecv",
            "m=video 0 UDP/TLS/RTP/SAVPF 96",
            "a=mid:1",
            "a=inactive",
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel",
            "m=video 0 UDP/TLS/RTP/SAVPF 97",
            "a=mid:3",
            "a=inactive",
        ).joinToString("\r\n") + "\r\n"
        assertEquals(expected, rejectVideoMediaSections(offer))
        // "\n" input comes back as CRLF, blank lines dropped, no trailing newline added.
        assertEquals("v=0\r\nm=video 0 RTP 96\r\na=inactive", rejectVideoMediaSections("v=0\n\nm=video 9 RTP 96"))
        // A bare m=video with no port field comes back unchanged.
        assertEquals("m=video", rejectVideoMLine("m=video"))
    }
}
