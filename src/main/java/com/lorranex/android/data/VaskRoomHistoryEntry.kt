/*
 * Pairs a group call with an optional group title.
 */
package com.lorranex.android.data

data class VaskRoomHistoryEntry(
    val call: VaskGroupCall,
    val groupTitle: String? = null,
)
