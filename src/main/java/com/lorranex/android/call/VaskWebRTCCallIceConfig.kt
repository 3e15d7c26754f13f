/*
 * Immutable ICE setup for a call: a server list plus a transport policy that defaults to "relay",
 * with optional region fields.
 */
package com.lorranex.android.call

data class VaskWebRTCCallIceConfig(
  val iceServers: List<VaskWebRTCIceServer>,
  val defaultIceTransportPolicy: String = "relay",
  val turnConfigured: Boolean = false,
  val productionRelayRequired: Boolean = true,
  val relayRegion: String? = null,
  val preferredRelayRegion: String? = null,
  val relayRegionSelectionSource: String? = null,
  val selectedTurnHost: String? = null,
  val autoDiagnosticsEnabled: Boolean = true,
)
