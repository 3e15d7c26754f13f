/*
 * Identifies the video to play and the title and author to display.
 */
package com.lorranex.android.media

data class VaskVideoRef(
  val videoId: String,
  val title: String,
  val author: String,
  val startAtSec: Int?,
)
