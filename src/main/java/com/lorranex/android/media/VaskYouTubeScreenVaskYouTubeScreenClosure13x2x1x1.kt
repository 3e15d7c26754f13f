/*
 * Resolves term to candidate channels on Dispatchers.IO, then writes the result into two Compose
 * states: it replaces the candidate list and clears the resolving flag.
 */
package com.lorranex.android.media

import androidx.compose.runtime.MutableState

import com.lorranex.android.network.YoutubeChannel
import com.lorranex.android.network.YoutubeRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class VaskYouTubeScreenVaskYouTubeScreenClosure13x2x1x1(
    private val base: String,
    private val token: String,
    private val term: String,
    private val channelCandidates: MutableState<List<YoutubeChannel>>,
    private val resolvingChannel: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the repository call leaves the caller's dispatcher; both state writes run after
        // withContext returns.
        val channels = withContext(Dispatchers.IO) {
            runCatching { YoutubeRepository.resolveChannels(base, token, term) }.getOrDefault(emptyList())
        }
        channelCandidates.value = channels
        // Cleared after the candidates are set, even when the lookup failed and the list is empty.
        resolvingChannel.value = false
    }
}
