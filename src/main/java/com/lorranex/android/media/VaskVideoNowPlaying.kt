package com.lorranex.android.media

// What is playing and how far along, as published by VaskVideoMedia.
data class VaskVideoNowPlaying(
  val videoId: String,
  val title: String,
  val author: String,
  val isPlaying: Boolean,
  val positionMs: Long,
  val durationMs: Long,
)
