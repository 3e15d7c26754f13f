/*
 * Enumerates four music tabs, visible only within this module.
 */
package com.lorranex.android.media

internal enum class MusicTab {
    Music,
    Artists,
    Liked,
    VaskPlay
}
