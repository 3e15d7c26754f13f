package com.lorranex.android.network

/**
 * Xray/VLESS+Reality tunnel node configuration.
 */
data class VaskTunnelNode(
    val server: String,
    val port: Int,
    val uuid: String,
    val publicKey: String,
    val shortId: String,
    val serverName: String,
    val flow: String = "xtls-rprx-vision",
    val region: String,
    val turnRegion: String,
)
