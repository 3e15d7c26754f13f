/*
 * Keeps a fixed, in-memory list of tunnel nodes. A caller passes the call's TURN region and gets
 * the first node whose turnRegion equals it exactly, case-sensitively; a null region matches
 * nothing.
 */
package com.lorranex.android.network

/**
 * Xray VLESS+Reality tunnel nodes, looked up by the TURN region the call selected.
 * The node's address, user id and Reality keys are not part of this source tree; they stay
 * blank here, so a start against it fails and traffic stays on the direct path.
 */
object VaskTunnelNodes {
    val eu = VaskTunnelNode(
        server = "",
        port = 443,
        uuid = "",
        publicKey = "",
        shortId = "",
        serverName = "",
        region = "eu",
        turnRegion = "eu",
    )

    /**
     * The order of lookup: if two nodes share a TURN region, the earlier entry wins.
     */
    private val all = listOf(eu)

    /** The tunnel node for a TURN region; null when the region has no tunnel node. */
    fun forTurnRegion(turnRegion: String?): VaskTunnelNode? =
        all.firstOrNull { it.turnRegion == turnRegion }
}
