/*
 * Pairs a region code with the API base that VaskNodeSelector probes.
 */
package com.lorranex.android.network

data class VaskBackendNode(
    val region: String,
    val apiBase: String,
)
