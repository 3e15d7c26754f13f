/*
 * Tests media features end to end. It builds a media folder in a temporary directory from
 * generated MP3, WAV, PNG and Matroska files, serves it through the local backend and outside-host
 * servers, and signs an account in during setUp. It then calls repositories, screen-level
 * functions and the player controller directly. VaskMediaPlayerController is an object shared by
 * all tests, so setUp and tearDown close it and null its private service field by reflection, and
 * setUp has Robolectric bind VaskMediaPlaybackService to the instance built here. Asynchronous
 * results are awaited through the looper-pumping helpers imported from VaskLocalDataStoreTest.
 */
package com.lorranex.android.media

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.R
import com.lorranex.android.chat.OtherInstall
import com.lorranex.android.data.VaskInvitationRepository
import com.lorranex.android.data.VaskLibraryTrackDto
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.INVITE
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.PASSWORD
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskYandexDiskFile
import com.lorranex.android.data.VaskYandexDiskRepository
import com.lorranex.android.data.activateRemote
import com.lorranex.android.data.disconnectRealtime
import com.lorranex.android.media.VaskMediaPlayerController.VaskLyricsLine
import com.lorranex.android.network.YandexMusicCatalogRepository
import com.lorranex.android.network.YandexMusicRepository
import com.lorranex.android.network.YandexNamedCount
import com.lorranex.android.network.YoutubePlayback
import com.lorranex.android.network.YoutubeRepository
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.VaskBackendStandIn
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.outside.OutsideHostsStandIn
import stubs.outside.SonosSpeakerStandIn
import stubs.platform.HttpPatchStandIn

/**
 * The disk library, personal tracks, the catalogue, the web players, videos, movies and casting
 * (playlists are in VaskMediaPlayerQueueTest, the mini player in VaskMiniPlayerTest) and the rules they rest on, through the app's repositories, screen functions and player
 * controller, against the backend stand-in serving a media folder made here, the outside hosts'
 * stand-in (lyrics, oEmbed, Yandex Disk) and a stand-in Sonos speaker.
 */
@RunWith(RobolectricTestRunner::class)
class VaskMediaJobsTest {
    /**
     * A temporary folder per test, holding the media root, uploaded files and download targets;
     * JUnit deletes it afterwards.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val backend = VaskBackendStandIn()
    /**
     * The controller object itself, not a copy, so every test shares its queue and playback state.
     */
    private val player = VaskMediaPlayerController
    private lateinit var outside: OutsideHostsStandIn
    private lateinit var root: File
    private lateinit var store: VaskLocalDataStore
    private lateinit var base: String
    private lateinit var token: String
    /**
     * One service built and created per test instance; setUp hands its binder to binds, and
     * tearDown destroys it.
     */
    private val service = Robolectric.buildService(VaskMediaPlaybackService::class.java).create()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        HttpPatchStandIn.install()
        // The files exist before either server starts, since both serve this root.
        root = mediaFolder(folder.newFolder("media"))
        outside = OutsideHostsStandIn(root).also { it.start() }
        // The backend gets the media root as well as the invite, so its library, catalogue, video
        // and disk answers come from these files.
        useBackend(context, "http://127.0.0.1:${backend.start(0, INVITE, root)}")
        store = VaskLocalDataStore.getInstance(context)
        // Signing in here gives every test a base URL and a session token.
        assertNull(await { done -> store.activateRemote(INVITE, "alice", PASSWORD, "Alice", null, done) })
        base = store.backendClient().baseUrl()
        token = store.sessionToken()!!
        // The controller is a process singleton: it starts each test without a service, as a new process would.
        player.close()
        // With service null, the controller binds again on its next use and reaches the service
        // registered below.
        VaskMediaPlayerController::class.java.getDeclaredField("service").apply { isAccessible = true }.set(player, null)
        // Any bind to this component name is answered with the binder of the service created for
        // this test.
        shadowOf(context as Application).setComponentNameAndServiceForBindService(
            ComponentName(context, VaskMediaPlaybackService::class.java), service.get().onBind(Intent()),
        )
    }

    @After
    fun tearDown() {
        // Later tests in this process start without this test's service and its player.
        player.close()
        VaskMediaPlayerController::class.java.getDeclaredField("service").apply { isAccessible = true }.set(player, null)
        service.destroy()
        // Idling after destroy runs the tasks that close and destroy posted to the main looper
        // before the store and servers go away.
        shadowOf(Looper.getMainLooper()).idle()
        store.disconnectRealtime()
        backend.stop()
        outside.stop()
        forgetStore()
    }

    @Test
    fun browseTheDiskLibraryAndPlayATrackWithItsLyrics() {
        val library = runBlocking { YandexMusicRepository.fetchLibrary(base, token) }
        val song = library.songs.single { it.path == "/Band/Song.mp3" }
        assertEquals(listOf("Morning Song", "The Band", "Dawn", "Rock", "2020"), listOf(song.title, song.artist, song.album, song.genre, song.year))
        assertTrue(song.hasCover)
        // Only the Band folder counts as a playlist, with 2 entries, Song.mp3 and Tune.wav;
        // cover.png is not counted.
        assertEquals(listOf(YandexNamedCount("Band", 2)), library.playlists)
        val listing = runBlocking { YandexMusicRepository.fetchFolderList(base, token, "/Band") }
        assertEquals(listOf("cover.png", "Song.mp3", "Tune.wav"), listing.map { it.name })

        // Both Band songs are queued and playback starts at Tune.wav rather than at the first one.
        playYandexTracks(base, library.songs.filter { it.folder == "Band" }, "/Band/Tune.wav")
        waitUntil { player.playingUri != null }
        assertEquals("Tune", player.currentItem?.title)
        // playingUri is a URL served by the backend, and its bytes must match the file on disk
        // exactly.
        assertArrayEquals(File(root, "Band/Tune.wav").readBytes(), URL(player.playingUri).readBytes())
        player.loadLyrics()
        waitUntil { !player.lyricsLoading }
        // Tune.lrc lists its lines out of order; they come back sorted by time, [00:01.00] as
        // 1,000 ms and [00:04.50] as 4,500 ms.
        assertEquals(listOf(VaskLyricsLine(1_000, "Sun comes up"), VaskLyricsLine(4_500, "Tune goes on")), player.lyrics?.synced)
        // The play is counted asynchronously, so the test polls until the backend reports 1.
        waitUntil { runBlocking { YandexMusicRepository.fetchPlayCount(base, token, "/Band/Tune.wav") } == 1 }
    }

    @Test
    fun aPlayerClosedWhileAutoplayFetchesMoreTracksStaysClosed() {
        val library = runBlocking { YandexMusicRepository.fetchLibrary(base, token) }
        playYandexTracks(base, library.songs.filter { it.path == "/Band/Tune.wav" }, "/Band/Tune.wav")
        waitUntil { player.playingUri != null }
        // autoplayFetching and serviceListener are private, so the test reads them by reflection.
        val fetching = VaskMediaPlayerController::class.java.getDeclaredField("autoplayFetching").apply { isAccessible = true }
        val listener = VaskMediaPlayerController::class.java.getDeclaredField("serviceListener").apply { isAccessible = true }
            .get(player) as VaskMediaPlaybackService.Listener
        // The queue's last track ends: autoplay asks for more while the user closes the player.
        listener.onPlaybackCompleted()
        // The flag is already set when onPlaybackCompleted returns, so the close below really
        // lands during the fetch.
        assertTrue(fetching.getBoolean(player))
        player.close()
        // After the fetch ends, the player must stay closed, with an empty queue and no playing
        // URI.
        waitUntil { !fetching.getBoolean(player) }
        assertEquals(emptyList<VaskMediaItem>(), player.queue)
        assertNull(player.playingUri)
    }

    @Test
    fun aTrackLongerThanOneChunkDownloadsWholeThroughRangeRequests() {
        // 160 s at 16,000 bytes per second gives 2,560,000 data bytes plus the 44-byte header.
        val long = wav(File(root, "Band/Long.wav"), seconds = 160)
        val dest = File(context.cacheDir, "yandex_tracks/long")
        var progress = 0f
        assertTrue(runBlocking { YandexMusicRepository.downloadChunked(base, token, "/Band/Long.wav", dest) { progress = it } })
        assertArrayEquals(long.readBytes(), dest.readBytes())
        // The last progress value reported is exactly 1f once every range has been written.
        assertEquals(1f, progress)
    }

    @Test
    fun uploadAPersonalTrackPlayItAndDeleteIt() {
        // 2 s gives 32,000 data bytes, and the reported 2,000 ms duration is 32,000 divided by the
        // header's byte rate of 16,000.
        val file = wav(File(folder.root, "Night Drive.wav"), seconds = 2)
        assertNull(await { done -> store.uploadLibraryTrack(Uri.fromFile(file), file.name, "audio/wav", done) })
        // The refresh callback carries no result, so done(null) only ends the wait; importFirst =
        // false skips the chat import.
        await { done -> store.refreshLibrary(importFirst = false) { done(null) } }
        val track = store.libraryTracks.single()
        assertEquals("Night Drive", track.title)
        assertEquals(2_000L, track.durationMs)

        // playUploads is a private top-level function, reached as a static method of the file's Kt
        // class, so invoke gets null as its receiver.
        Class.forName("com.lorranex.android.media.VaskMusicLibraryScreenKt").getDeclaredMethod(
            "playUploads", VaskLocalDataStore::class.java, List::class.java, VaskLibraryTrackDto::class.java,
        ).apply { isAccessible = true }.invoke(null, store, store.libraryTracks, track)
        waitUntil { player.playingUri != null }
        // An upload plays from a file URI, so its path is read directly.
        assertArrayEquals(file.readBytes(), File(Uri.parse(player.playingUri).path!!).readBytes())

        // deleteLibraryTrack reports a Boolean; it is mapped to null or -1 so await can treat it
        // like the other calls.
        assertNull(await { done -> store.deleteLibraryTrack(track.id) { ok -> done(if (ok) null else -1) } })
        await { done -> store.refreshLibrary(importFirst = false) { done(null) } }
        assertTrue(store.libraryTracks.isEmpty())
    }

    @Test
    fun importFromChatsAddsAChatsAudioOnce() {
        val bob = OtherInstall.signUp(context, base, VaskInvitationRepository(store.backendClient()).createInvite(token, 24).code!!, "bob")
        // The contact is added by its "@" handle, then the test waits for it to show up in the
        // store's contacts.
        assertNull(await { done -> store.addContactRemote("@${bob.handle}", done) })
        waitUntil { store.contacts.any { it.handle == bob.handle } }
        var chatId: String? = null
        // The chat's id is captured from the callback, and its error, null on success, ends the
        // wait.
        await { done -> store.openChatRemote(store.contacts.first { it.handle == bob.handle }.id) { chat, error -> chatId = chat?.id; done(error) } }
        val song = wav(File(folder.root, "Shared Song.wav"), seconds = 1)
        assertNull(await { done -> store.uploadAttachment(Uri.fromFile(song), song.name, "audio/wav", chatId!!, onResult = done) })

        // Two refreshes with import on still leave one track, so importing does not add the same
        // chat audio twice.
        repeat(2) { await { done -> store.refreshLibrary(importFirst = true) { done(null) } } }
        assertEquals(listOf("Shared Song" to "chat"), store.libraryTracks.map { it.title to it.source })
    }

    @Test
    fun aNonAudioUploadIsRefusedAsUnsupported() {
        val file = File(folder.root, "notes.txt").apply { writeText("not music") }
        // A text/plain upload is refused with R.string.attachment_type_unsupported.
        assertEquals(R.string.attachment_type_unsupported, await { done -> store.uploadLibraryTrack(Uri.fromFile(file), file.name, "text/plain", done) })
    }

    @Test
    fun aLikeMadeWhileTheBackendIsUnreachableIsPushedOnTheNextSync() {
        // toggle returns true even with a base that gets no answer, so the like is kept locally
        // for a later sync.
        assertTrue(VaskLikeStore.toggle(context, "/Band/Song.mp3", "http://127.0.0.1:9", token))
        // sync returns the paths it pushed, and the backend then reports the same list.
        assertEquals(listOf("/Band/Song.mp3"), runBlocking { VaskLikeStore.sync(context, base, token) })
        assertEquals(listOf("/Band/Song.mp3"), runBlocking { YandexMusicRepository.fetchLikedPaths(base, token) })
    }

    @Test
    fun searchTheCatalogueAndPlayAFoundTrack() {
        val search = YandexMusicCatalogRepository.search(store.backendClient, token, base, "morning")
        val track = search.tracks.single()
        assertEquals(listOf("Morning Song", "The Band"), listOf(track.title, track.artists))

        val opening = mutableStateOf<String?>(null)
        val error = mutableStateOf<String?>(null)
        // play is a screen-level function that reports through the opening and error states;
        // runBlocking lends it a coroutine scope.
        runBlocking { play(this, opening, error, context, mutableStateOf(search.tracks), store, token, base, track) }
        assertNull(error.value)
        assertEquals("Morning Song", player.currentItem?.title)
        assertNotNull("the tapped track's cover is fetched", player.currentItem?.avatarUri)
        assertArrayEquals(File(root, "Band/Song.mp3").readBytes(), URL(player.playingUri).readBytes())
    }

    @Test
    fun webPlayersLoadTheirSitesAndInjectTheirScripts() {
        VaskWebMediaHosts.ensure(context)
        // Reads a private static script field of VaskWebMediaHosts by its name.
        fun script(name: String) = VaskWebMediaHosts::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        for ((host, site, last) in listOf(
            Triple(VaskWebMediaHosts.yandexMusic, "https://music.yandex.ru", "YandexMusicUnmuteScript"),
            Triple(VaskWebMediaHosts.spotify, "https://open.spotify.com", "SpotifyUpsellScript"),
            Triple(VaskWebMediaHosts.youTubeMusic, "https://music.youtube.com", "YouTubeMusicKeepPlayingScript"),
        )) {
            // The shadow records the last URL loaded and the last script evaluated, so each host
            // can be checked without a real page.
            val view = host.obtain()
            val web = shadowOf(view)
            assertEquals(site, web.lastLoadedUrl)
            // Finishing the page triggers the injection, and the last script evaluated must be the
            // field named in the triple.
            web.webViewClient.onPageFinished(view, site)
            assertEquals(script(last), web.lastEvaluatedJavascript)
        }
    }

    @Test
    fun searchPlayAVideoAndFollowItsChannel() {
        assertFalse(YoutubeRepository.sessionLinked(base, token))
        // Saving the cookies is what flips sessionLinked from false to true.
        assertTrue(YoutubeRepository.saveCookies(base, token, "SID=abc; HSID=def"))
        assertTrue(YoutubeRepository.sessionLinked(base, token))

        val hit = YoutubeRepository.search(base, token, "forest").single()
        assertEquals(listOf("Forest Walk", "Nature Channel"), listOf(hit.title, hit.author))
        val info = YoutubeRepository.videoInfo(base, token, hit.videoId)
        // preparePlayback gives a single URL here; the cast fails the test if another kind comes
        // back.
        val playback = YoutubeRepository.preparePlayback(base, token, info) as YoutubePlayback.Single
        assertArrayEquals(File(root, "Nature Channel/Forest Walk.mp4").readBytes(), URL(playback.url).readBytes())
        YoutubeRepository.saveProgress(base, token, hit.videoId, hit.title, hit.author, null, 60, 42)
        // The saved position, 42 seconds, is what progressList returns for the video.
        assertEquals(listOf(hit.videoId to 42), YoutubeRepository.progressList(base, token).map { it.videoId to it.positionSec })

        val channel = YoutubeRepository.resolveChannels(base, token, "@NatureChannel").single()
        YoutubeRepository.addSubscription(base, token, channel)
        assertEquals(listOf(channel.channelId), YoutubeRepository.subscriptions(base, token).map { it.channelId })
        // After subscribing, the channel's feed holds the video found by the search.
        assertEquals(listOf(hit.videoId), YoutubeRepository.subscriptionFeed(base, token).map { it.videoId })
    }

    @Test
    fun aYouTubeLinkPreviewWithoutATitleIsCompletedFromOEmbed() {
        val videoId = YoutubeRepository.search(base, token, "forest").single().videoId
        val url = "https://www.youtube.com/watch?v=$videoId"
        store.loadLinkPreview(url)
        // The preview loads asynchronously; its title and description come from the oEmbed answer.
        waitUntil { store.linkPreviewFor(url) != null }
        val preview = store.linkPreviewFor(url)!!
        assertEquals(listOf("Forest Walk", "Nature Channel"), listOf(preview.title, preview.description))
    }

    @Test
    fun openAPublicDiskFolderStreamAMovieAndDownloadIt() {
        val repository = VaskYandexDiskRepository()
        // The public key is taken from the share link, and the folder named DISK_KEY in the media
        // root stands behind it.
        val key = repository.publicKeyFromLink("https://disk.yandex.ru/d/$DISK_KEY")!!
        val movie = repository.listFiles(key).single { it.isVideo }
        val bytes = File(root, "$DISK_KEY/Film (2001).mp4").readBytes()
        // The card key is the file name, and "Film (2001)" yields the display name Film and the
        // year 2001.
        val card = repository.fetchMovieCards(base, token)!!.single { it.key == movie.name }
        assertEquals(listOf("Film", "2001"), listOf(card.displayName, card.year))
        assertNotNull(repository.fetchMoviePoster(base, token, card.key))
        // The server stream URL must serve the same bytes as the file on disk.
        assertArrayEquals(bytes, URL(repository.serverStreamUrl(base, token, movie.path, key)).readBytes())

        val downloading = mutableStateOf<VaskYandexDiskFile?>(null)
        val error = mutableStateOf<String?>(null)
        val moviesDir = folder.newFolder("movies")
        // The download runs off the calling thread and reports through the states and the
        // main-looper Handler; downloading returns to null when it ends.
        vaskMoviesScreenDownload(downloading, mutableStateOf(0f), repository, Handler(Looper.getMainLooper()), mutableStateOf(key), moviesDir, context, error, movie)
        waitUntil { downloading.value == null }
        assertNull(error.value)
        assertArrayEquals(bytes, localFile(moviesDir, movie).readBytes())
    }

    @Test
    fun aDiskDownloadReportsEachMegabyteWhateverSizesTheReadsCome() {
        // A network that delivers the file in small pieces of odd size.
        val body = ByteArray(2_200_000) { (it % 239).toByte() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { out ->
                for (start in body.indices step 9_999) {
                    out.write(body, start, minOf(9_999, body.size - start))
                    out.flush()
                    Thread.sleep(1)
                }
            }
        }
        server.start()
        try {
            val progress = mutableListOf<Float>()
            val file = File(folder.root, "download.bin")
            assertTrue(VaskYandexDiskRepository().downloadTo("http://127.0.0.1:${server.address.port}/file", file) { progress += it })
            assertArrayEquals(body, file.readBytes())
            // The megabytes copied at each report: past the first, past the second, and the whole file.
            assertEquals(listOf(1, 2, 2), progress.map { (it * body.size).roundToInt() / 1_048_576 })
            assertEquals(1f, progress.last())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun theMoviePlayerOffersEveryAudioTrackOfTheFile() {
        // A real ExoPlayer under Robolectric, released in finally even if an assertion fails.
        val exo = ExoPlayer.Builder(context).build()
        try {
            exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(mkv(File(folder.root, "Dubbed.mkv")))))
            exo.prepare()
            // Tracks appear only after preparation finishes, so the test polls until both are
            // listed.
            waitUntil { collectMovieAudioTracks(exo).size == 2 }
            val tracks = collectMovieAudioTracks(exo)
            assertEquals(listOf(0, 1), tracks.map { it.index })
            assertEquals("Original", tracks[0].label)
            // The file's three-letter codes eng and rus come back as en and ru.
            assertEquals(listOf("en", "ru"), tracks.map { it.language })
        } finally {
            exo.release()
        }
    }

    @Test
    fun findTheLastSpeakerAndCastTheTrackToIt() {
        val speaker = SonosSpeakerStandIn("Kitchen")
        try {
            // The last speaker address is stored under sonos.lastIp, so discovery finds the
            // speaker there.
            context.getSharedPreferences("vask-local-settings", Context.MODE_PRIVATE).edit().putString("sonos.lastIp", speaker.host).commit()
            val found = SonosClient.discover(context).single()
            assertEquals("Kitchen", found.name)

            val error = mutableStateOf<String?>(null)
            val volume = mutableStateOf(0f)
            val playing = mutableStateOf(false)
            var started = false
            @Suppress("OPT_IN_USAGE")
            cast("/Band/Tune.wav", GlobalScope, error, base, token, { started = true }, volume, playing, found)
            waitUntil { started }
            assertArrayEquals(File(root, "Band/Tune.wav").readBytes(), speaker.received)
            // The volume state takes the speaker's starting volume, 20.
            assertEquals(listOf("PLAYING", "Kitchen", 20f), listOf(speaker.state, SonosCastState.activeName, volume.value))

            playing.value = false
            volume.value = 35f
            // Both calls push the local state to the speaker, so its transport state and volume
            // then read PAUSED_PLAYBACK and 35.
            runBlocking { toggleSpeakerPlayback(found, playing); syncSpeakerVolume(found, volume) }
            assertEquals("PAUSED_PLAYBACK" to 35, SonosClient.transportState(found) to SonosClient.getVolume(found))
        } finally {
            speaker.stop()
        }
    }

    companion object {
        /**
         * The name of the public disk folder under the media root, also the key its share link
         * carries.
         */
        const val DISK_KEY = "AbCdEf123"
        /** A 1x1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
        )

        /** A silent 8 kHz 16-bit mono WAV file. */
        fun wav(file: File, seconds: Int): File = file.apply {
            parentFile.mkdirs()
            // 8,000 samples per second at 2 bytes each, in one channel, makes 16,000 bytes per
            // second.
            val data = ByteArray(16_000 * seconds)
            // Writes v little-endian into n bytes, as the RIFF header needs.
            fun le(v: Int, n: Int) = ByteArray(n) { (v ushr (8 * it)).toByte() }
            // 36 plus the data size is the RIFF chunk size. Then come the fmt chunk (size 16,
            // format 1, mono, 8,000 Hz, 16,000 bytes per second, block 2, 16 bits) and the data
            // chunk.
            writeBytes(
                "RIFF".toByteArray() + le(36 + data.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
                    le(8_000, 4) + le(16_000, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(data.size, 4) + data,
            )
        }

        /** An MP3 file's ID3v2.3 tag with text frames and a front cover, then a few bytes of audio. */
        fun mp3(file: File, frames: Map<String, String>, cover: ByteArray?): File = file.apply {
            parentFile.mkdirs()
            // An ID3v2.3 frame: a 4-byte id, a 4-byte big-endian body size, 2 zero flag bytes,
            // then the body.
            fun frame(id: String, body: ByteArray) =
                id.toByteArray() + ByteArray(4) { (body.size ushr (8 * (3 - it))).toByte() } + ByteArray(2) + body
            var tag = frames.map { (id, text) -> frame(id, byteArrayOf(3) + text.toByteArray()) }.fold(ByteArray(0), ByteArray::plus)
            // The picture body is encoding 0, the MIME type and its zero, picture type 3, an empty
            // description's zero, then the image.
            if (cover != null) tag += frame("APIC", byteArrayOf(0) + "image/png".toByteArray() + byteArrayOf(0, 3, 0) + cover)
            // The tag size is syncsafe, 7 bits per byte: for a 200-byte tag the bytes are 0, 0, 1,
            // 72.
            val size = ByteArray(4) { (tag.size ushr (7 * (3 - it)) and 0x7f).toByte() }
            // The header is "ID3", version 3.0 and no flags, followed by 256 bytes of 0x55 as
            // audio.
            writeBytes("ID3".toByteArray() + byteArrayOf(3, 0, 0) + size + tag + ByteArray(256) { 0x55 })
        }

        /** A Matroska file with two PCM audio tracks, English (named "Original") and Russian, and one block of each. */
        fun mkv(file: File): File = file.apply {
            // Gives the shortest big-endian form of v, with at least one byte, so 0 becomes a
            // single zero byte.
            fun bytes(v: Long) = (0 until 8).map { (v ushr (8 * (7 - it))).toByte() }.dropWhile { it.toInt() == 0 }.toByteArray()
                .let { if (it.isEmpty()) byteArrayOf(0) else it }
            fun element(id: Long, vararg body: ByteArray): ByteArray {
                val data = body.fold(ByteArray(0), ByteArray::plus)
                // The size is an 8-byte EBML number, a 0x01 marker and then 7 big-endian bytes, so
                // a body of 5 bytes gets 01 00 00 00 00 00 00 05.
                return bytes(id) + byteArrayOf(1) + bytes(data.size.toLong()).let { ByteArray(7 - it.size) + it } + data
            }
            fun uint(id: Long, v: Long) = element(id, bytes(v))
            fun text(id: Long, v: String) = element(id, v.toByteArray())
            // Each track uses its number as its UID, type 2 for audio, little-endian PCM, a
            // language, an optional name, and audio at 8,000 Hz, one channel and 16 bits.
            fun track(n: Long, language: String, name: String?) = element(
                0xAE, uint(0xD7, n), uint(0x73C5, n), uint(0x83, 2), text(0x86, "A_PCM/INT/LIT"), text(0x22B59C, language),
                name?.let { text(0x536E, it) } ?: ByteArray(0),
                element(0xE1, element(0xB5, java.nio.ByteBuffer.allocate(8).putDouble(8_000.0).array()), uint(0x9F, 1), uint(0x6264, 16)),
            )
            // A block carries its track number as a one-byte EBML number (0x80 or n), timecode 0,
            // keyframe flag 0x80, then 1,600 bytes, or 800 samples.
            fun block(n: Int) = element(0xA3, byteArrayOf((0x80 or n).toByte(), 0, 0, 0x80.toByte()) + ByteArray(1_600))
            // EBML header first, then a segment holding info with a 1,000,000 ns timecode scale,
            // the two track entries, and one cluster at timecode 0 with one block per track.
            writeBytes(
                element(0x1A45DFA3, text(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2)) + element(
                    0x18538067, element(0x1549A966, uint(0x2AD7B1, 1_000_000)),
                    element(0x1654AE6B, track(1, "eng", "Original"), track(2, "rus", null)),
                    element(0x1F43B675, uint(0xE7, 0), block(1), block(2)),
                ),
            )
        }

        /** The media folder the stand-ins serve: music, lyrics, a video channel and a public Disk folder. */
        fun mediaFolder(root: File): File = root.apply {
            // Song.mp3 gets ID3 title, artist, album, genre and year frames plus the PNG as its
            // cover, which is what the library test reads back.
            mp3(File(this, "Band/Song.mp3"), mapOf("TIT2" to "Morning Song", "TPE1" to "The Band", "TALB" to "Dawn", "TCON" to "Rock", "TYER" to "2020"), PNG)
            // 300 s gives 4,800,000 data bytes.
            wav(File(this, "Band/Tune.wav"), seconds = 300)
            File(this, "Band/cover.png").writeBytes(PNG)
            // Lines are stored out of time order, and the file sits at the root beside the Band
            // folder, not inside it.
            File(this, "Tune.lrc").writeText("[00:04.50]Tune goes on\n[00:01.00]Sun comes up\n")
            File(this, "Nature Channel").mkdirs()
            // Bytes repeat every 251, so a stream that returned other content would fail the byte
            // comparison.
            File(this, "Nature Channel/Forest Walk.mp4").writeBytes(ByteArray(2_048) { (it % 251).toByte() })
            File(this, DISK_KEY).mkdirs()
            File(this, "$DISK_KEY/Film (2001).mp4").writeBytes(ByteArray(4_096) { (it % 241).toByte() })
            // A PNG named like the film sits beside it in the disk folder.
            File(this, "$DISK_KEY/Film (2001).png").writeBytes(PNG)
        }
    }
}
