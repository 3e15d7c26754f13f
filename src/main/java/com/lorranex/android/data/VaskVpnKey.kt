/*
 * Describes one VPN key as read from the backend; a key is active only when neither revoked nor
 * expired.
 */
package com.lorranex.android.data

data class VaskVpnKey(
    val code: String,
    val name: String?,
    val regions: List<String>,
    val revoked: Boolean,
    val expired: Boolean,
    val devices: List<VaskVpnDevice>,
    val maxDevices: Int,
    val lastSeen: String?,
    val daysLeft: Int?,
) {
    val active: Boolean get() = !revoked && !expired
}
