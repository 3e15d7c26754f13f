/*
 * Enumerates the seven content kinds a message can declare.
 */
package com.lorranex.android.data

enum class VaskMessageKind {
    Text,
    Audio,
    Image,
    File,
    Checklist,
    BookCardList,
    MusicCard
}
