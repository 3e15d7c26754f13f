/*
 * Renders two media screens with the Compose test rule under Robolectric and drives them as a user
 * would, against a local store with no backend. The region test reaches the Yandex Music host's
 * private WebView and answers its pending page-text script itself. The rename test opens a
 * playlist row's menu and confirms the dialog.
 */
package com.lorranex.android.media

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Media screens: the catalogue's check, a Yandex Music page that says it is not available in the region gives
 * way to the catalogue; a playlist's rename, the row menu's Rename gives the playlist a new title, keeping
 * its tracks, instead of adding a playlist.
 */
@RunWith(RobolectricTestRunner::class)
class VaskMediaScreensTest {
    @get:Rule
    val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() = forgetStore()

    @Test
    fun aRegionBlockedPageFallsBackToTheCatalogue() {
        // The keystore is in place before the store is built.
        AndroidKeyStoreStandIn.install()
        val store = VaskLocalDataStore.getInstance(context)
        compose.setContent { VaskYandexMusicScreen(store) {} }
        // Advances the compose clock so the screen's delayed page check evaluates its script in
        // the WebView.
        compose.mainClock.advanceTimeBy(5_000)
        val web = VaskWebMediaHost::class.java.getDeclaredField("web").apply { isAccessible = true }
            .get(VaskWebMediaHosts.yandexMusic) as WebView
        val page = shadowOf(web)
        assertTrue(page.lastEvaluatedJavascript.contains("innerText"))
        // The value arrives JSON-encoded, quotes included, as evaluateJavascript delivers it; the
        // region message makes the screen show the catalogue hint.
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"Яндекс Музыка недоступна в вашем регионе\"")
        compose.onNodeWithText(context.getString(R.string.yandex_music_empty_hint)).assertExists()
    }

    @Test
    fun renameKeepsThePlaylistAndGivesItTheNewTitle() {
        AndroidKeyStoreStandIn.install()
        val store = VaskLocalDataStore.getInstance(context)
        val playlist = store.createPlaylist("Road")
        compose.setContent { VaskPlaylistsScreen(store, {}) {} }
        // The row's menu button is the last clickable node whose content description is empty.
        compose.onAllNodes(hasClickAction() and hasContentDescription("")).onLast().performClick()
        compose.onNodeWithText(context.getString(R.string.rename_playlist)).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Night drive")
        // The dialog's confirm button carries the create_playlist label even when renaming. The
        // check below requires the same id with the new title and no second playlist.
        compose.onNodeWithText(context.getString(R.string.create_playlist)).performClick()
        assertEquals(listOf(playlist.id to "Night drive"), store.playlists.value.map { it.id to it.title })
    }
}
