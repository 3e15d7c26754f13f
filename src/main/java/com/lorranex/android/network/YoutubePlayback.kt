package com.lorranex.android.network

/**
 * A resolved playback source: either a single stream URL or a separate
 * video stream paired with an audio stream.
 */
sealed class YoutubePlayback {
  /** A single stream URL. */
  data class Single(val url: String) : YoutubePlayback()

  /** A video stream URL paired with a separate audio stream URL. */
  data class Merged(val videoUrl: String, val audioUrl: String) : YoutubePlayback()
}
