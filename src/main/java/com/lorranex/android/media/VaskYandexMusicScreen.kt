/*
 * Shows a web-hosted music page and, if it looks region-blocked, swaps in a catalog screen
 * instead. The host comes from VaskWebMediaHosts after ensure; a one-shot effect reads the page
 * text after 4.5 seconds, and a match sets pageBlocked and stops the host, so recomposition shows
 * the catalog.
 */
package com.lorranex.android.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.lorranex.android.data.VaskLocalDataStore

import kotlinx.coroutines.delay

@Composable
fun VaskYandexMusicScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered across recompositions; nothing here sets it back to false.
    var pageBlocked by remember { mutableStateOf(false) }

    VaskWebMediaHosts.ensure(context)
    val yandexMusic = VaskWebMediaHosts.yandexMusic

    // Keyed on the host, so the check reruns only if a different host instance appears.
    LaunchedEffect(yandexMusic) {
        delay(4500)
        yandexMusic.readPageText { text ->
            if (looksRegionBlocked(text)) {
                pageBlocked = true
                yandexMusic.stop()
            }
        }
    }

    if (pageBlocked) {
        VaskYandexMusicCatalogScreen(store = store, onBack = onBack)
    } else {
        VaskWebModuleScreen(
            host = yandexMusic,
            onBack = onBack,
        )
    }
}

private fun looksRegionBlocked(text: String): Boolean {
    val lower = text.lowercase()
    // Text under 20 characters, such as an empty page, counts as blocked.
    if (lower.length < 20) return true
    return Regex("(недоступн|не работает в вашем регионе|not available in your (country|region)|unavailable in your)", RegexOption.IGNORE_CASE)
        .containsMatchIn(lower)
}
