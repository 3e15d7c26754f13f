package com.lorranex.android.network

/**
 * One stream format: its itag, MIME type, optional dimensions and quality
 * label, and whether it carries audio and/or video.
 */
data class YoutubeFormat(
  val itag: String,
  val mimeType: String,
  val width: Int?,
  val height: Int?,
  val qualityLabel: String?,
  val hasAudio: Boolean,
  val hasVideo: Boolean,
)
