/*
 * Tabs of a YouTube view, ordered as declared.
 */
package com.lorranex.android.media

enum class YoutubeTab {
    Search,
    History,
    Subscriptions,
    Settings
}
