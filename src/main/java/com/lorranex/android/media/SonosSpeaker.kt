/*
 * Describes a Sonos speaker by identity, IP and port, plus two service URLs.
 */
package com.lorranex.android.media

data class SonosSpeaker(
    val id: String,
    val name: String,
    val model: String,
    val ip: String,
    val port: Int,
    val avTransportURL: String,
    val renderingControlURL: String
)
