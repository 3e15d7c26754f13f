/*
 * Pairs a device id with an optional label bound to a VPN key.
 */
package com.lorranex.android.data

data class VaskVpnDevice(val id: String, val label: String?)
