/*
 * Launches the whole app in MainActivity on a fixed phone-sized screen and plays the Band songs
 * from a backend serving the shared media folder. It then checks that the mini player shows the
 * track and opens the full player. The store must be activated before the app launches. The
 * controller is reset and bound to this test's playback service only after the welcome card is
 * dismissed, so playback goes through that service. tearDown undoes this: controller, service,
 * activity, realtime, backend, store.
 */
package com.lorranex.android.media

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.MainActivity
import com.lorranex.android.VaskStart
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.network.YandexMusicRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn

/** The mini player shows the playing track above the app's screen and opens the full player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VaskMiniPlayerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    private lateinit var app: ActivityScenario<MainActivity>
    /**
     * Created with the test instance. Its binder is registered for the service's component during
     * the test, and it is destroyed in tearDown.
     */
    private val service = Robolectric.buildService(VaskMediaPlaybackService::class.java).create()

    @After
    fun tearDown() {
        // Later tests in this process start without this test's service and its player.
        VaskMediaPlayerController.close()
        VaskMediaPlayerController::class.java.getDeclaredField("service").apply { isAccessible = true }.set(VaskMediaPlayerController, null)
        service.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // runCatching because app is lateinit and stays unset when the test fails before
        // launching.
        runCatching { app.close() }
        // peekInstance is used so tearDown does not build a store just to disconnect it.
        VaskLocalDataStore.peekInstance()?.disconnectRealtime()
        backend.stop()
        forgetStore()
    }

    @Test
    fun theMiniPlayerShowsTheTrackAndOpensTheFullPlayer() {
        val media = VaskMediaJobsTest.mediaFolder(folder.newFolder("media"))
        // Port 0 lets the backend pick a free port, which start returns.
        val baseUrl = "http://127.0.0.1:${backend.start(0, INVITE, media)}"
        // The keystore is in place before the store is built.
        AndroidKeyStoreStandIn.install()
        useBackend(context, baseUrl)
        val store = VaskLocalDataStore.getInstance(context)
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        // The app launches against the same backend, already signed in as Alice.
        app = VaskStart.launchApp(context, baseUrl)
        // A new user's first start shows the welcome card above the app.
        compose.onNodeWithText("Continue").performClick()
        compose.waitForIdle()
        // The controller is cleared after the app has started, so the next playback binds to the
        // service registered below and not to any earlier one.
        VaskMediaPlayerController.close()
        VaskMediaPlayerController::class.java.getDeclaredField("service").apply { isAccessible = true }.set(VaskMediaPlayerController, null)
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, VaskMediaPlaybackService::class.java), service.get().onBind(Intent()),
        )

        val base = store.backendClient().baseUrl()
        val library = runBlocking { YandexMusicRepository.fetchLibrary(base, store.sessionToken()!!) }
        // Playback starts at Tune.wav among the Band songs, and the mini player shows its title
        // only once playback has begun, so the text is polled.
        playYandexTracks(base, library.songs.filter { it.folder == "Band" }, "/Band/Tune.wav")
        waitUntil { compose.onAllNodesWithText("Tune").fetchSemanticsNodes().isNotEmpty() }

        // Clicking the title opens the full player, recognised by its Sonos control's content
        // description.
        compose.onNodeWithText("Tune").performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Sonos").fetchSemanticsNodes().isNotEmpty() }
    }
}
