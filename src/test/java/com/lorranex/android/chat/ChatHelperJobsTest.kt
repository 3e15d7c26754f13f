/*
 * Runs the chat helpers end to end against ChatJobsHarness. Each test opens chats with other
 * harness users or bots, then acts through the store or by calling the thread screen's handler
 * functions directly. It then waits until the local store and the other side reflect the result.
 * Callback-style calls are wrapped in await, whose returned error must be null, and background
 * effects are polled with waitUntil. The harness is started before every test and stopped after
 * it, and the expected texts and bytes come from its backend.
 */
package com.lorranex.android.chat

import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import com.lorranex.android.R
import com.lorranex.android.call.VaskAudioPlayer
import com.lorranex.android.data.VaskGroupChat
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import com.lorranex.android.data.VaskMessageKind
import com.lorranex.android.data.messagesFor
import com.lorranex.android.ui.toFilePath
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Forwarding, voice messages, translation, wellness polls, the books bot and shared tracks, through the store and the chat screen's own handlers, as the thread screen joins them. */
@RunWith(RobolectricTestRunner::class)
class ChatHelperJobsTest {
    /**
     * A fresh harness for each test instance. The store and backend are reached only through it.
     */
    private val app = ChatJobsHarness()
    /**
     * A getter, so every use reads app.store at that moment rather than a value captured at
     * construction.
     */
    private val store get() = app.store
    /**
     * The harness's translations prefix text with the target language in brackets, so expectations
     * are built from the default locale's language.
     */
    private val language = Locale.getDefault().language

    /** The bubble's box, which the screen's handlers take but don't use. */
    private val box = object : BoxScope {
        // Both return the receiver unchanged, since nothing here lays out the bubble.
        override fun Modifier.align(alignment: Alignment) = this
        override fun Modifier.matchParentSize() = this
    }

    @Before fun setUp() { app.start() }
    @After fun tearDown() = app.stop()

    /**
     * Downloads the single message of the given kind and waits until the store's copy records a
     * local attachment or audio uri. It returns that refreshed message together with the uri from
     * the callback. single throws if the chat holds more or fewer than one such message.
     */
    private fun localCopy(chatId: String, kind: VaskMessageKind) = store.messagesFor(chatId).single { it.kind == kind }.let { message ->
        var uri: Uri? = null
        // await returns the error passed to done, so null means the download succeeded.
        assertNull(await { done -> store.downloadAttachment(message) { downloaded, error -> uri = downloaded; done(error) } })
        waitUntil { store.messagesFor(chatId).single { it.id == message.id }.let { (it.attachmentLocalUri ?: it.audioLocalUri) != null } }
        store.messagesFor(chatId).single { it.id == message.id } to uri!!
    }

    /** A recorded voice message goes to Bob; Alice plays it, has it transcribed, and hears it translated. */
    @Test
    fun aVoiceMessageIsSentPlayedTranscribedAndTranslated() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        // 40 000 bytes cycling through 0..250, so a byte-for-byte comparison catches reordering or
        // truncation.
        val voice = ByteArray(40_000) { (it % 251).toByte() }
        val file = File(app.context.filesDir, "audio/voice.m4a").apply { parentFile!!.mkdirs(); writeBytes(voice) }
        // 3 is the duration Bob's copy must carry.
        assertNull(await { done -> store.uploadAudioAttachment(file, 3, chatId, done) })
        val atBob = bob.messages(chatId).single()
        assertEquals(VaskMessageKind.Audio, atBob.kind)
        assertEquals(3L, atBob.duration)
        assertArrayEquals(voice, bob.download("attachments/${atBob.attachmentId}/download"))

        val (message, uri) = localCopy(chatId, VaskMessageKind.Audio)
        // Registers the downloaded file with ShadowMediaPlayer as a 3 000 ms clip, which is where
        // totalSeconds = 3 comes from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.toString().toFilePath()!!), ShadowMediaPlayer.MediaInfo(3_000, 0))
        val player = VaskAudioPlayer()
        // The first toggle on this uri returns true and makes it the playing uri.
        assertTrue(player.toggle(uri.toString()))
        assertEquals(uri.toString(), player.playingUri)
        assertEquals(3L, player.totalSeconds)
        player.toggle(uri.toString())

        val transcriptions = mutableStateMapOf<String, String>()
        // Invoking the handler fills transcriptions for the message id in the background. The
        // harness transcribes to a byte count.
        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x21x1(message, transcriptions, store, chatId, box)()
        waitUntil { transcriptions[message.id].orEmpty().isNotEmpty() }
        assertEquals("Audio of 40000 bytes", transcriptions[message.id])

        val states = mutableStateMapOf<String, VoiceTranslationState>()
        val translator = VaskVoiceTranslationPlayer()
        // The state is Translating as soon as the call returns, while the audio work continues.
        VaskVoiceTranslationToggle(states, message, translator, mutableStateMapOf(), store, false, app.context, chatId)()
        assertEquals(VoiceTranslationState.Translating, states[message.id])
        // The translated speech arrives in one-second segments and is played as one WAV of 16-bit samples.
        waitUntil { app.context.cacheDir.listFiles()!!.any { it.name.startsWith("voice_translate_") } }
        val wav = app.context.cacheDir.listFiles()!!.single { it.name.startsWith("voice_translate_") }
        // The file grows as segments arrive. The 44 header bytes plus two bytes per input byte
        // give 44 + 80 000 = 80 044 bytes once complete.
        waitUntil { wav.length() == 44L + 2 * voice.size }
        assertEquals("RIFF", String(wav.readBytes(), 0, 4))
        // Stopped so playback does not outlive the test.
        translator.stop()
    }

    /** A text and an image are translated, and an animation is generated from a prompt. */
    @Test
    fun theAiHelpersTranslateAndGenerate() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        bob.send(chatId, "Hola")
        waitUntil { store.messagesFor(chatId).isNotEmpty() }
        val text = store.messagesFor(chatId).single()
        val translations = mutableStateMapOf<String, String>()
        // The last argument is the text to translate. The result lands both in translations and in
        // the store's per-language cache.
        VaskChatThreadScreenChatThreadScreenToggleTranslationForClosure16x2x1x4x1x4x2x1x1(translations, text, store, language, box, chatId)("Hola")
        waitUntil { translations[text.id].orEmpty().isNotEmpty() }
        assertEquals("[$language] Hola", translations[text.id])
        assertEquals("[$language] Hola", store.cachedMessageTranslation(text.id, language))

        // A blank 40×30 PNG, so the image translation finds no text.
        val picture = File(app.context.cacheDir, "sign.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertNull(await { done -> store.uploadAttachment(Uri.fromFile(picture), "sign.png", "image/png", chatId, null, done) })
        val (image, _) = localCopy(chatId, VaskMessageKind.Image)
        val imageTranslations = mutableStateMapOf<String, String>()
        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x24x1(store, image, imageTranslations, chatId, box)()
        waitUntil { imageTranslations[image.id].orEmpty().isNotEmpty() }
        assertTrue(imageTranslations[image.id]!!, imageTranslations[image.id]!!.startsWith("[$language] No text found in the"))

        // The dialog's Generate button: an animation from the second provider.
        val result = mutableStateOf<VaskGeneratedMedia?>(null)
        val error = mutableStateOf<String?>(null)
        val focus = object : FocusManager {
            override fun clearFocus(force: Boolean) = Unit
            override fun moveFocus(focusDirection: FocusDirection) = false
        }
        // The positional state holders carry the prompt, the kind animation, the provider other
        // and fast. error and result are filled in when the job ends.
        generateVaskMedia(null, focus, mutableStateOf(false), app.context, mutableStateOf("red fox jumps"), error, result, store,
            mutableStateOf("animation"), mutableStateOf("other"), mutableStateOf("fast"), mutableFloatStateOf(0f))
        // Waiting for either field keeps a failed job from hanging the test. result!! then fails
        // the test if only error was set.
        waitUntil { result.value != null || error.value != null }
        // The file must begin with the GIF89a signature, not just carry the mime type.
        assertEquals("image/gif", result.value!!.mimeType)
        assertEquals("GIF89a", String(result.value!!.file.readBytes(), 0, 6))
    }

    /** Alice adds the bot of [handle] and opens its chat. */
    private fun botChat(handle: String): String {
        // Bots are added by @handle like any contact, and must appear in contacts before their
        // chat can be opened.
        assertNull(await { done -> store.addContactRemote("@$handle", done) })
        waitUntil { store.contacts.any { it.handle == handle } }
        var chatId: String? = null
        await { done -> store.openChatRemote(store.contacts.first { it.handle == handle }.id) { chat, error -> chatId = chat?.id; done(error) } }
        // Null here if opening the chat failed, because await's error is not checked above.
        return chatId!!
    }

    /** The food bot answers a text with a wellness poll, and the answer given in the thread reaches it. */
    @Test
    fun aWellnessPollFromTheFoodBotIsAnsweredFromTheThread() {
        val chat = botChat("food")
        assertNull(await { done -> store.sendTextRemote("Porridge with apples", chat, onResult = done) })
        waitUntil { store.messagesFor(chat).any { it.wellnessPollPayload != null } }
        val poll = store.messagesFor(chat).firstNotNullOf { it.wellnessPollPayload }.polls.single()
        // The thread's error line shows an earlier failure; the answer's success clears it.
        store.messagesErrorRes.value = R.string.failed_to_send_message
        // Answers with the second option. The handler's success resets messagesErrorRes, which is
        // how the wait below knows the answer went through.
        VaskChatThreadScreenChatThreadScreenClosure16x2x1x4x1x4x2x11x1(store)(poll.key, poll.options[1])
        waitUntil { store.messagesErrorRes.value == null }
        // The backend keeps answers by poll key, with the chosen option stored under value.
        assertEquals(poll.options[1], app.backend.services.wellnessAnswers.getValue(poll.key).getString("value"))
    }

    /** The books bot answers with a card; the e-books are made, downloaded and read, and the audiobook's parts fetched. */
    @Test
    fun aBookFromTheBooksBotIsAcquiredReadAndListenedTo() {
        val chat = botChat("books")
        assertNull(await { done -> store.sendTextRemote("Lewis Carroll - Alice in Wonderland", chat, onResult = done) })
        waitUntil { store.messagesFor(chat).any { it.kind == VaskMessageKind.BookCardList } }
        val cardMessage = store.messagesFor(chat).single { it.kind == VaskMessageKind.BookCardList }
        val card = cardMessage.bookCardPayload!!.cards.single()
        assertEquals(listOf("Lewis Carroll"), card.authors)

        // The mp3 format is left out here because it goes through the audiobook path below.
        for (format in card.formats.filter { it.format != "mp3" }) {
            assertNull(await { done -> store.acquireBook(chat, cardMessage.id, card.sourceId, format.acquisitionId!!, format.format, done) })
            // Acquiring rewrites the same card message, adding acquired with the format,
            // attachment id and file name.
            val acquired = store.messagesFor(chat).single { it.id == cardMessage.id }.bookCardPayload!!.cards.single().acquired!!
            assertEquals(format.format, acquired.format)
            var uri: Uri? = null
            assertNull(await { done -> store.downloadAttachmentById(chat, acquired.attachmentId!!, acquired.fileName) { file, error -> uri = file; done(error) } })
            // The reader's result closure turns the downloaded file into HTML according to its
            // content type, run inside a blocking scope.
            val html = runBlocking { VaskBookReaderScreenVaskDocumentReaderScreenResultClosure1x1x1(acquired.contentType, app.context, uri!!).invoke(this) }
            assertTrue(format.format, html!!.html.contains("Alice in Wonderland"))
        }

        val audio = card.formats.single { it.format == "mp3" }
        var book: String? = null
        assertNull(await { done -> store.acquireKnigavuheAudio(chat, cardMessage.id, card.sourceId, audio.acquisitionId!!, "mp3") { path, error -> book = path; done(error) } })
        // After the audiobook scheme, the path joins the parts key, the title and the author with
        // |.
        assertEquals("audiobook://Alice in Wonderland|Alice in Wonderland|Lewis Carroll", book)
        assertEquals(3, store.audiobookParts["Alice in Wonderland"]!!.size)
        var part: String? = null
        assertNull(await { done -> store.resolveAudiobookPart("audiobook://Alice in Wonderland/2") { path, error -> part = path; done(error) } })
        val mp3 = File(part!!).readBytes()
        assertEquals(0xFF.toByte(), mp3[0])
        assertEquals(0xFB.toByte(), mp3[1])
    }

    /** A shared track becomes a music card in the chat, for both users, and a card in a group picked on the share screen. */
    @Test
    fun aSharedTrackBecomesAMusicCard() {
        val bob = app.otherUser("bob")
        val chatId = app.chatWith(bob)
        // Title and artist come from the file name split at " - ", with the extension dropped. The
        // full path is kept as well.
        assertNull(await { done -> store.shareMusicCardRemote("/Music/Queen/Queen - Bohemian Rhapsody.mp3", chatId, done) })
        waitUntil { store.messagesFor(chatId).any { it.kind == VaskMessageKind.MusicCard } }
        val card = store.messagesFor(chatId).single().musicCardPayload!!
        assertEquals("/Music/Queen/Queen - Bohemian Rhapsody.mp3", card.path)
        assertEquals("Bohemian Rhapsody", card.title)
        assertEquals("Queen", card.artist)
        // Bob's copy carries an identical payload.
        assertEquals(card, bob.messages(chatId).single().musicCardPayload)

        var group: VaskGroupChat? = null
        assertNull(await { done -> store.groupChatController.createGroup("Music", listOf(bob.userId)) { g, error -> group = g; done(error) } })
        assertNull(await { done -> store.shareMusicCardRemote(card.path, group!!.id, done) })
        // In a group the share arrives as a message whose text is artist - title.
        waitUntil { store.groupChatController.messages(group!!.id).any { it.text == "Queen - Bohemian Rhapsody" } }
    }

    /** Forward: a photo Bob sent Alice is forwarded to Carol, who downloads the same bytes. */
    @Test
    fun aReceivedPhotoIsForwardedToAnotherChat() {
        val bob = app.otherUser("bob")
        val carol = app.otherUser("carol")
        val fromBob = app.chatWith(bob)
        val toCarol = app.chatWith(carol)
        val photo = ByteArray(3_000) { (it * 7).toByte() }
        // Bob uploads straight to the backend, so Alice's store sees the photo only through its
        // own updates, hence the wait.
        bob.upload(fromBob, "photo.jpg", "image/jpeg", photo)
        waitUntil { store.messagesFor(fromBob).isNotEmpty() }

        // Forwarding takes the message id and the target chat. The copy keeps the file name and
        // refers to an attachment with identical bytes.
        assertNull(await { done -> store.forwardMessageRemote(store.messagesFor(fromBob).single().id, toCarol, done) })
        waitUntil { store.messagesFor(toCarol).isNotEmpty() }
        assertEquals("photo.jpg", store.messagesFor(toCarol).single().attachmentFileName)
        val atCarol = carol.messages(toCarol).single()
        assertNotNull(atCarol.attachmentId)
        assertArrayEquals(photo, carol.download("attachments/${atCarol.attachmentId}/download"))
    }
}
