/*
 * Drives the singleton player controller with a real playback service bound through Robolectric,
 * and checks how it walks a queue of five-minute silent WAV files. setUp clears the controller's
 * private service field, closes it and cycles the repeat mode back to Off, because all of that
 * survives from earlier tests in the process. End-of-track and error events are raised by calling
 * the controller's private service listener directly. The main looper is idled after each call so
 * posted work lands before asserting. The playlist test goes through a chat harness's store
 * instead.
 */
package com.lorranex.android.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.VaskPlaylist
import com.lorranex.android.data.messagesFor
import com.lorranex.android.media.VaskMediaPlayerController.RepeatMode
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The player controller with its playback service bound (ExoPlayer under Robolectric): the queue,
 * next and previous, the repeat modes at the end of a track, the error path, and a playlist built
 * from a 1:1 chat's audio message, shown under the contact's name, and played.
 */
@RunWith(RobolectricTestRunner::class)
class VaskMediaPlayerQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val player = VaskMediaPlayerController
    private lateinit var service: VaskMediaPlaybackService
    /**
     * Null unless a test starts a chat harness, so tearDown stops only what was started.
     */
    private var harness: ChatJobsHarness? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The controller is a process singleton: it starts each test without a service, as a new process would.
        setPrivate("service", null)
        player.close()
        // Relies on the cycle coming back to Off, as the repeat test shows: Off, All, One, Off.
        while (player.repeatMode != RepeatMode.Off) player.cycleRepeatMode()
        // A fresh service per test, whose binder answers the controller's next bind.
        service = Robolectric.buildService(VaskMediaPlaybackService::class.java).create().get()
        shadowOf(context as android.app.Application).setComponentNameAndServiceForBindService(
            ComponentName(context, VaskMediaPlaybackService::class.java), service.onBind(Intent()),
        )
    }

    @After
    fun tearDown() {
        player.close()
        idle()
        // Later tests in this process start without this test's service and its player.
        setPrivate("service", null)
        // Destroyed only after the controller is closed and its reference to the service cleared.
        service.onDestroy()
        harness?.stop()
        VaskLocalDataStoreTest.forgetStore()
    }

    /**
     * Writes a private controller field by reflection; here it only resets the service field.
     */
    private fun setPrivate(name: String, value: Any?) =
        VaskMediaPlayerController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(player, value)

    /**
     * The controller's private listener for the service's completion and error events; calling it
     * fakes those events.
     */
    private fun listener() = VaskMediaPlayerController::class.java.getDeclaredField("serviceListener")
        .apply { isAccessible = true }.get(player) as VaskMediaPlaybackService.Listener

    /**
     * Runs what is queued on the main looper so state changes are visible before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A silent WAV file of five minutes: no track can end while a test runs (the audio output plays in real time). */
    private fun wav(name: String): File = VaskMediaJobsTest.wav(File(context.cacheDir, "$name.wav"), seconds = 300)

    /**
     * Lazy, so the files are written only by tests that use them; each item's 300_000 ms matches
     * the five-minute file.
     */
    private val tracks by lazy {
        listOf("a", "b", "c").map { VaskMediaItem(wav(it).absolutePath, "m-$it", "chat-1", it, "Band", null, false, 300_000L) }
    }

    @Test
    fun nextAndPreviousWalkTheQueueAndStopAtItsEnds() {
        player.initialize(context)
        // Starts at index 1, so b plays first.
        player.playTracks(tracks, emptyMap(), 1)
        idle()
        assertEquals("b", player.currentItem?.title)
        assertEquals(tracks[1].uri, player.playingUri)

        player.next(); idle()
        assertEquals("c", player.currentItem?.title)
        // At the last item next is disabled, and calling it keeps index 2; prev stops at 0 however
        // often it is called.
        assertFalse(player.canGoNext)
        player.next(); idle()
        assertEquals(2, player.queueIndex)
        player.prev(); player.prev(); player.prev(); idle()
        assertEquals(0, player.queueIndex)
        assertEquals(tracks[0].uri, player.playingUri)
    }

    @Test
    fun repeatModesDecideWhatPlaysWhenATrackEnds() {
        player.initialize(context)
        // Starting on the last track makes each mode's effect at the end of the queue show.
        player.playTracks(tracks, emptyMap(), 2)
        idle()
        player.cycleRepeatMode()
        assertEquals(RepeatMode.All, player.repeatMode)
        // All wraps from the last track, 2, to the first, 0.
        listener().onPlaybackCompleted(); idle()
        assertEquals(0, player.queueIndex)

        player.cycleRepeatMode()
        assertEquals(RepeatMode.One, player.repeatMode)
        // One replays the same track, so the index stays 0.
        listener().onPlaybackCompleted(); idle()
        assertEquals(0, player.queueIndex)

        player.cycleRepeatMode()
        assertEquals(RepeatMode.Off, player.repeatMode)
        // Off moves on to the next track, from 0 to 1.
        listener().onPlaybackCompleted(); idle()
        assertEquals(1, player.queueIndex)

        // A failed track moves on; a failure on the last one closes the player.
        listener().onPlaybackError(); idle()
        assertEquals(2, player.queueIndex)
        listener().onPlaybackError(); idle()
        assertNull(player.currentItem)
        assertNull(player.playingUri)
    }

    @Test
    fun aChatAudioMessageAddedToANewPlaylistPlaysFromItUnderTheContactsName() {
        val app = ChatJobsHarness().start().also { harness = it }
        val store = app.store
        val chatId = app.chatWith(app.otherUser("bob"))
        player.initialize(context)
        // The 3 is the duration in seconds, read back below as 3_000 ms.
        store.sendAudio(wav("voice").absolutePath, 3, chatId)
        val message = store.messagesFor(chatId).single { it.kind == VaskMessageKind.Audio }

        val playlist = store.createPlaylist("Road")
        assertEquals(true, store.addTrackToPlaylist(playlist.id, chatId, message.id))
        // Adding the same message again returns false, so the playlist keeps one track.
        assertEquals(false, store.addTrackToPlaylist(playlist.id, chatId, message.id))

        val saved = store.playlists.value.first { it.id == playlist.id }
        // resolveTracks is private in the playlists screen's file and is reached by reflection; it
        // turns the saved entry into a track named after Bob's contact.
        val resolve = Class.forName("com.lorranex.android.media.VaskPlaylistsScreenKt")
            .getDeclaredMethod("resolveTracks", VaskLocalDataStore::class.java, VaskPlaylist::class.java)
            .apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val tracks = resolve.invoke(null, store, saved) as List<PlaylistTrack>
        assertEquals("Bob", tracks.single().providerName)
        playPlaylistTrack(tracks, store, tracks.single())
        idle()

        // The player plays the message's local audio file, with its message id and duration.
        assertEquals(message.id, player.currentItem?.messageId)
        assertEquals(3_000L, player.currentItem?.durationMs)
        assertEquals(message.audioLocalUri, player.playingUri)
    }
}
