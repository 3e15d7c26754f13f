package com.lorranex.android.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-global registry the music stack consults to route commands to whichever web
 * service currently owns the album art + transport controls.
 */
object VaskWebMedia {
    /** Set by the app once the platform opts into a web media module; null = none. */
    var module: VaskWebMediaModule? by mutableStateOf(null)

    /**
     * The web-audio session whose playback is currently flowing. Set by the active
     * [VaskWebMediaHost] when its page reports playing; cleared when that host stops.
     * `module` alone only says which service is *configured*, not which is *playing*.
     */
    var active: VaskWebMediaHost? by mutableStateOf(null)
}
