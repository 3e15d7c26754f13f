/*
 * Bundles a joined call with its LiveKit join data and an optional server time in milliseconds.
 */
package com.lorranex.android.data

data class VaskGroupCallJoinResult(
    val call: VaskGroupCall,
    val livekit: VaskLiveKitJoin,
    val serverTimeMs: Long? = null,
)
