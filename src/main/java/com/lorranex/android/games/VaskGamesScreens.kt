/*
 * Shows a fixed game catalog and opens the chosen game's stream in a browser. Tapping a row asks
 * the game's host to start its room on a background thread, reads a "url" field from the JSON
 * reply, and passes the caller a copy of the game that carries that URL. Any failure falls back to
 * the catalog URL. A remembered map on the list screen marks games whose start was requested, so
 * later taps on that row do nothing while the map lives. The stream screen opens the URL once when
 * it enters composition and again from its button or action, preferring a Custom Tabs browser over
 * a plain view intent.
 */
package com.lorranex.android.games

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.ui.VaskCircleButton
import com.lorranex.android.ui.VaskColors
import com.lorranex.android.ui.VaskDetailScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Host for the "worms" entry's catalog URL and for its room start call.
 */
const val VASK_GAME_BASE_URL = "https://game.games-host.example"
const val VASK_GAME_HEROES_URL = "https://heroes.games-host.example"

/**
 * List order is row order on screen; both entries set a roomId, so a tap on either one first sends
 * a room start request.
 */
val vaskGamesCatalog = listOf(
    VaskGame(
        id = "worms",
        titleRes = R.string.game_worms_title,
        descriptionRes = R.string.game_worms_description,
        streamUrl = VASK_GAME_BASE_URL,
        roomId = "worms",
    ),
    VaskGame(
        id = "heroes3",
        titleRes = R.string.game_heroes_title,
        descriptionRes = R.string.game_heroes_description,
        streamUrl = VASK_GAME_HEROES_URL,
        roomId = "heroes",
    ),
)

@Composable
fun VaskGamesScreen(
    store: VaskLocalDataStore,
    onBack: () -> Unit,
    onOpenGame: (VaskGame) -> Unit,
) {
    BackHandler { onBack() }
    // Scope tied to this composition; coroutines launched from it are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Game ids whose room start has already been requested
    val starting = remember { mutableStateMapOf<String, Boolean>() }

    VaskDetailScreen(titleRes = R.string.games, onBack = onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            vaskGamesCatalog.forEach { game ->
                GameRow(
                    game = game,
                    onClick = {
                        startRoomIfNeeded(game, scope, starting) { url ->
                            onOpenGame(game.copy(streamUrl = url))
                        }
                    },
                )
                HorizontalDivider(color = VaskColors.separator)
            }
        }
    }
}

/**
 * Calls onReady exactly once with the URL to open. It calls right away when the game has no room,
 * never when the game is already marked as starting, and otherwise after the start request
 * finishes or fails.
 */
private fun startRoomIfNeeded(
    game: VaskGame,
    scope: CoroutineScope,
    starting: MutableMap<String, Boolean>,
    onReady: (String) -> Unit,
) {
    val roomId = game.roomId
    // Games without a room need no network call and open their catalog URL directly.
    if (roomId == null) {
        onReady(game.streamUrl)
        return
    }
    // The mark is set before launching and is never cleared here, which blocks a second concurrent
    // start for the same id.
    if (starting[game.id] == true) return
    starting[game.id] = true
    scope.launch {
        try {
            // Only the id "worms" uses the base host; any other id uses the heroes host. For
            // example, heroes3 with roomId "heroes" gives
            // "$VASK_GAME_HEROES_URL/room/heroes/start".
            val startUrl = if (game.id == "worms") {
                "$VASK_GAME_BASE_URL/room/$roomId/start"
            } else {
                "$VASK_GAME_HEROES_URL/room/$roomId/start"
            }
            // The block built from startUrl runs on Dispatchers.IO, which keeps it off the main
            // thread. Its string result is parsed below, and anything it throws reaches the outer
            // catch.
            val body = withContext(Dispatchers.IO, VaskGamesScreensStartRoomIfNeededBodyClosure1x1(startUrl))
            // Fall back to the catalog URL when the response has no usable "url"
            val streamUrl = try {
                // optString returns an empty string for a missing key, and isNotBlank also rejects
                // whitespace, so {"url":"  "} yields the catalog URL. A non-JSON body throws and
                // is caught just below.
                JSONObject(body).optString("url").takeIf { it.isNotBlank() } ?: game.streamUrl
            } catch (e: Exception) {
                game.streamUrl
            }
            onReady(streamUrl)
        } catch (e: Exception) {
            // A failed start is only logged; the game still opens with its catalog URL.
            Log.w("Games", "room start failed: ${e.message}")
            onReady(game.streamUrl)
        }
    }
}

/**
 * One tappable catalog row with an icon, the title and description, and a trailing play label.
 */
@Composable
private fun GameRow(
    game: VaskGame,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clickable(enabled = false, onClick = {}),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "\uD83C\uDFAE",
                fontSize = 24.sp,
            )
        }
        Spacer(modifier = Modifier.size(12.dp))
        // Weight 1 gives the text column all leftover width, which keeps the play icon and label
        // at the right edge. The title is cut to one line and the description to two.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(game.titleRes),
                color = VaskColors.primaryText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(game.descriptionRes),
                color = VaskColors.secondaryText,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            Icons.Filled.PlayArrow,
            contentDescription = stringResource(R.string.game_play),
            modifier = Modifier.size(20.dp),
            tint = VaskColors.accentBlue,
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(
            text = stringResource(R.string.game_play),
            color = VaskColors.accentBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Detail screen for a single game whose streamUrl is already resolved; the page itself is shown in
 * an external browser, not inside this screen.
 */
@Composable
fun VaskGameStreamScreen(
    game: VaskGame,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    BackHandler { onBack() }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        openGameStream(context, game.streamUrl)
    }

    VaskDetailScreen(
        titleRes = game.titleRes,
        onBack = onBack,
        actions = {
            VaskCircleButton(
                icon = Icons.Filled.SportsEsports,
                contentDescription = R.string.game_play,
                onClick = { openGameStream(context, game.streamUrl) },
            )
        },
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.game_stream_opened_hint),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
                color = VaskColors.secondaryText,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = { openGameStream(context, game.streamUrl) },
            ) {
                Text(stringResource(R.string.game_play))
            }
        }
    }
}

/**
 * Opens url in a Custom Tabs browser when one is available, otherwise through any app that handles
 * ACTION_VIEW.
 */
private fun openGameStream(context: Context, url: String) {
    val uri = Uri.parse(url)
    // A null package list lets the library choose a Custom Tabs-capable browser; it returns null
    // when none exists.
    val customTabsPackage = CustomTabsClient.getPackageName(context, null)
    if (customTabsPackage != null) {
        val intent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
        // Pinning the intent to the chosen package keeps the tab in that browser.
        intent.intent.setPackage(customTabsPackage)
        intent.launchUrl(context, uri)
    } else {
        // runCatching discards errors from startActivity, for example when no app can view the
        // URI, so a tap then does nothing.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }
}
