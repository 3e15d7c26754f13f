/*
 * Inspects and rewrites SDP text line by line, keying on the m= lines that open each media
 * section. prepareRemoteOfferSdp counts sections through analyzeSdpMediaSections, logs the counts
 * as breadcrumbs and sets remoteOfferHasVideo when video is present, returning the SDP unchanged.
 * videoSectionDirections summarizes each video section's port and direction as one string, and
 * rejectVideoMediaSections zeroes every video port and forces its direction to a=inactive.
 */
package com.lorranex.android.call

internal fun VaskAndroidWebRTCCallService.prepareRemoteOfferSdp(sdp: String): String {
    val analysis = analyzeSdpMediaSections(sdp)

    breadcrumbs.mark("remote_offer.media_sections_count_${analysis.mediaSections}")
    breadcrumbs.mark("remote_offer.audio_sections_count_${analysis.audioSections}")
    breadcrumbs.mark("remote_offer.video_sections_count_${analysis.videoSections}")

    if (analysis.videoSections > 0) {
        remoteOfferHasVideo = true
        breadcrumbs.mark("remote_offer.video_detected")
    }

    return sdp
}

internal fun analyzeSdpMediaSections(sdp: String): SdpMediaAnalysis {
    var mediaSections = 0
    var audioSections = 0
    var videoSections = 0

    sdp.lineSequence().forEach { line ->
        if (line.startsWith("m=")) {
            mediaSections += 1
            when {
                // Only lines starting "m=audio " or "m=video " are counted by kind; other media
                // types such as application still raise mediaSections.
                line.startsWith("m=audio ") -> audioSections += 1
                line.startsWith("m=video ") -> videoSections += 1
            }
        }
    }

    return SdpMediaAnalysis(
        mediaSections = mediaSections,
        audioSections = audioSections,
        videoSections = videoSections,
    )
}

internal fun videoSectionDirections(sdp: String): String {
    val directions = mutableListOf<String>()
    var inVideo = false
    var direction = "unspecified"
    var port = "?"

    fun flush() {
        if (inVideo) {
            directions.add("port${port}_$direction")
        }
    }

    sdp.lineSequence().forEach { rawLine ->
        val line = rawLine.trim()
        when {
            line.startsWith("m=") -> {
                flush()
                inVideo = line.startsWith("m=video")
                direction = "unspecified"
                // The port is the second space-separated field, so "m=video 9 UDP/TLS/RTP/SAVPF
                // 96" with no direction attribute reports port9_unspecified.
                port = line.split(" ").getOrNull(1) ?: "?"
            }
            inVideo && line == "a=sendrecv" -> direction = "sendrecv"
            inVideo && line == "a=sendonly" -> direction = "sendonly"
            inVideo && line == "a=recvonly" -> direction = "recvonly"
            inVideo && line == "a=inactive" -> direction = "inactive"
        }
    }
    flush()

    // Entries are joined with underscores, e.g. two video sections give
    // "port9_sendonly_port0_inactive"; SDP without a video section yields "no_video_mline".
    return directions.ifEmpty { listOf("no_video_mline") }.joinToString("_")
}

private fun String.isSdpDirectionAttribute(): Boolean =
    this == "a=sendrecv" || this == "a=sendonly" || this == "a=recvonly" || this == "a=inactive"

internal fun rejectVideoMLine(line: String): String {
    val parts = line.split(" ")
    if (parts.size < 2) return line
    // A port of 0 marks the section as rejected: "m=video 9 UDP/TLS/RTP/SAVPF 96" becomes "m=video
    // 0 UDP/TLS/RTP/SAVPF 96".
    return parts.toMutableList().apply { this[1] = "0" }.joinToString(" ")
}

internal fun rejectVideoMediaSections(sdp: String): String {
    val hadTrailingNewline = sdp.endsWith("\r\n") || sdp.endsWith("\n")
    // Line endings are normalized to \n and blank lines are skipped below, so the output uses CRLF
    // throughout and has no empty lines.
    val lines = sdp.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val out = mutableListOf<String>()
    var inVideo = false
    var directionWritten = false

    fun closeVideoSection() {
        // A video section with no direction attribute gets a=inactive appended at its end, and
        // extra direction lines are dropped, so each rejected section carries exactly one
        // direction.
        if (inVideo && !directionWritten) out.add("a=inactive")
        inVideo = false
        directionWritten = false
    }

    for (line in lines) {
        if (line.isEmpty()) continue
        if (line.startsWith("m=")) {
            closeVideoSection()
            if (line.startsWith("m=video ")) {
                inVideo = true
                out.add(rejectVideoMLine(line))
                continue
            }
        }

        if (inVideo && line.isSdpDirectionAttribute()) {
            if (!directionWritten) {
                out.add("a=inactive")
                directionWritten = true
            }
            continue
        }

        out.add(line)
    }

    closeVideoSection()
    return out.joinToString("\r\n") + if (hadTrailingNewline) "\r\n" else ""
}
