/*
 * Immutable TURN selection result pairing the ICE server list with relay region, host and
 * diagnostics.
 */
package com.lorranex.android.call

data class VaskAndroidAutoTurnSelection(
    val iceServers: List<VaskWebRTCIceServer>,
    val requestedRelayRegion: String?,
    val relayRegion: String?,
    val selectedTurnHost: String?,
    val diagnostics: VaskAndroidAutoTurnDiagnostics
)
