/*
 * Shows the shared YouTube Music host in the web module screen, calling ensure before reading the
 * host.
 */
package com.lorranex.android.media

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun VaskYouTubeMusicScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    VaskWebMediaHosts.ensure(context)
    VaskWebModuleScreen(
        host = VaskWebMediaHosts.youTubeMusic,
        onBack = onBack,
    )
}
