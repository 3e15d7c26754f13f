package com.lorranex.android.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Shows the Spotify web module after making sure the web media hosts are set up. */
@Composable
fun VaskSpotifyScreen(onBack: () -> Unit) {
    // Runs before the module screen so that VaskWebMediaHosts.spotify is set up when read.
    VaskWebMediaHosts.ensure(LocalContext.current)
    VaskWebModuleScreen(
        host = VaskWebMediaHosts.spotify,
        onBack = onBack,
    )
}
