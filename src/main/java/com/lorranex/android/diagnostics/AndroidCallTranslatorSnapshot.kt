/*
 * Immutable data class holding a snapshot of call translator diagnostics. Every property has a
 * default, so an empty constructor gives state "Off", routing "webrtc", zero translated frames, no
 * events and all flags false.
 */
package com.lorranex.android.diagnostics

/**
 * As a data class, copy() can change single fields and keep the rest, and equality compares all
 * fifteen properties, including recentEvents.
 */
data class AndroidCallTranslatorSnapshot(
  val state: String = "Off",
  val providerId: String? = null,
  val defaultProvider: String? = null,
  val error: String? = null,
  val requestedByMe: Boolean = false,
  val incomingRequest: Boolean = false,
  val translatedPlaybackActive: Boolean = false,
  val translatedFramesCount: Long = 0L,
  val audioRoutingMode: String = "webrtc",
  val targetLanguage: String? = null,
  val voiceClone: Boolean = false,
  val enabledPref: Boolean = false,
  val pushToTranslateActive: Boolean = false,
  val utteranceState: String? = null,
  val recentEvents: List<String> = emptyList()
)
