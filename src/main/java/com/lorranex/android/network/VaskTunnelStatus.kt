/*
 * Immutable snapshot of a tunnel's state, its node, the local SOCKS5 endpoint, error text and
 * start time; the defaults describe an idle tunnel.
 */
package com.lorranex.android.network

data class VaskTunnelStatus(
    val state: VaskTunnelState = VaskTunnelState.IDLE,
    val activeNode: VaskTunnelNode? = null,
    /** Локальный SOCKS5 для трафика приложения. */
    val socksProxyHost: String = SOCKS5_HOST,
    val socksProxyPort: Int = SOCKS5_PORT,
    val errorMessage: String? = null,
    val startedAtMs: Long = 0L,
) {
    /**
     * True only when the state is ACTIVE and a positive start time is set, so the default 0L keeps
     * a new status inactive.
     */
    val isActive: Boolean get() = state == VaskTunnelState.ACTIVE && startedAtMs > 0L
    companion object {
        const val SOCKS5_HOST = ""
        const val SOCKS5_PORT = 1080
    }
}
