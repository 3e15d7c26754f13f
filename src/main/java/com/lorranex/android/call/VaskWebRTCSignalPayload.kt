/*
 * Holds optional WebRTC signaling values, SDP text, media line id and index, and camera, mute and
 * screen-share flags, and serializes them to JSON.
 */
package com.lorranex.android.call

import org.json.JSONObject

data class VaskWebRTCSignalPayload(
    val sdp: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val cameraEnabled: Boolean? = null,
    val muted: Boolean? = null,
    val screenSharing: Boolean? = null
) {
    // Only the fields that are set end up in the JSON object
    fun toJson(): JSONObject {
        // Each call builds a new object, so an all-null payload yields an empty JSON object.
        val json = JSONObject()
        sdp?.let { json.put("sdp", it) }
        sdpMid?.let { json.put("sdpMid", it) }
        sdpMLineIndex?.let { json.put("sdpMLineIndex", it) }
        cameraEnabled?.let { json.put("cameraEnabled", it) }
        muted?.let { json.put("muted", it) }
        screenSharing?.let { json.put("screenSharing", it) }
        return json
    }
}
