/*
 * Runs VaskDirectTranslator end to end against the harness backend, with microphone input scripted
 * through Robolectric's ShadowAudioRecord, and checks the store's translator provider and voice
 * profile calls. Each translator test first fetches a token and endpoint through the store, then
 * starts the translator with them and waits for both sockets and the Active state before it drives
 * any audio. Store calls report through callbacks on other threads, so results land in local vars
 * that waitUntil or await poll. tearDown clears the audio source because it is set statically on
 * the shadow class and would otherwise carry into the next test.
 */
package com.lorranex.android.translator

import com.lorranex.android.chat.ChatJobsHarness
import com.lorranex.android.data.VaskLocalDataStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.await
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.waitUntil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** The standalone translator against the realtime translation stand-in, and the voice profile. */
@RunWith(RobolectricTestRunner::class)
class VaskTranslatorJobsTest {
    private val harness = ChatJobsHarness()
    private val context = harness.context
    private lateinit var store: VaskLocalDataStore

    @Before
    fun setUp() {
        store = harness.start().store
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        harness.stop()
    }

    @Test
    fun whatTheOtherPersonSaysIsTranslatedAndTheSessionIsSavedToTheVault() {
        var vaultId: String? = null
        // The vault is created first because it receives the session record once the translator
        // stops.
        assertNull(await { done -> store.createVaultRemote("Trips") { vault, error -> vaultId = vault?.id; done(error) } })
        var credential: Pair<String?, String?>? = null
        // Only the token and endpoint are kept; credential stays null until the callback runs,
        // which the next line waits for.
        store.fetchStandaloneTranslatorCredential("alibaba") { token, endpoint, _ -> credential = token to endpoint }
        waitUntil { credential != null }

        // The microphone hears silence, then as many 100 ms frames of a loud tone as asked for.
        val loudFrames = AtomicInteger(0)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // The short sleep paces the reads instead of returning data as fast as the capture
                // loop asks.
                Thread.sleep(5)
                // getAndDecrement keeps counting below zero once the loud frames run out, which
                // only keeps later reads silent.
                val amplitude = if (loudFrames.getAndDecrement() > 0) 6000 else 0
                for (i in 0 until sizeInBytes / 2) {
                    // The samples form a square wave that flips sign every 16 samples.
                    val sample = if (i / 16 % 2 == 0) amplitude else -amplitude
                    // Samples are written low byte first, as little-endian PCM16 expects: 6000 is
                    // 0x1770, stored as 0x70 then 0x17.
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                return sizeInBytes
            }
        })
        val translator = VaskDirectTranslator(VaskStandaloneAudio(context))
        // vaultId!! is set by then, because vault creation was awaited before the translator
        // started.
        translator.onSessionComplete = { record -> store.saveTranslatorSession(record, vaultId!!) }
        assertNull(translator.start("alibaba", credential!!.first, credential!!.second, "en", "ru"))
        waitUntil { translator.listenReady && translator.speakReady && translator.state.value == DirectTranslatorState.Active }
        // 10 loud frames of 100 ms each give the 1.0 s reported in the expected transcripts.
        loudFrames.set(10)
        waitUntil { translator.translatedTranscript.value.isNotEmpty() }
        assertEquals("Speech of 1.0 s", translator.sourceTranscript.value)
        assertEquals("[en] Speech of 1.0 s", translator.translatedTranscript.value)

        // stop leads to onSessionComplete, so the saved item shows up asynchronously and is waited
        // for.
        translator.stop()
        waitUntil { store.vaultItemsFor(vaultId!!).isNotEmpty() }
        val saved = store.vaultItemsFor(vaultId!!).single().text!!
        // Passing saved as the assertion message shows the whole stored text if the check fails.
        assertTrue(saved, saved.startsWith("VASK-TS-1") && saved.contains("[en] Speech of 1.0 s") && saved.contains("\"provider\":\"alibaba\""))
        assertEquals(DirectTranslatorState.Off, translator.state.value)
    }

    @Test
    fun aSessionThatTheServerClosesEndsInAnErrorWithBothSocketsClosed() {
        var credential: Pair<String?, String?>? = null
        store.fetchStandaloneTranslatorCredential("alibaba") { token, endpoint, _ -> credential = token to endpoint }
        waitUntil { credential != null }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(5)
                audioData.fill(0, offsetInBytes, offsetInBytes + sizeInBytes)
                return sizeInBytes
            }
        })
        val translator = VaskDirectTranslator(VaskStandaloneAudio(context))
        assertNull(translator.start("alibaba", credential!!.first, credential!!.second, "en", "ru"))
        waitUntil { translator.listenReady && translator.speakReady && translator.state.value == DirectTranslatorState.Active }

        // Sending session.finish on the listen socket makes the server end the session while the
        // translator is still Active.
        translator.listenSocket!!.send(JSONObject().put("type", "session.finish").toString())
        waitUntil { translator.state.value == DirectTranslatorState.Error }
        assertEquals("connection_closed", translator.error.value)
        // After the error both sockets are released, not just the one the server closed.
        assertNull(translator.listenSocket)
        assertNull(translator.speakSocket)
    }

    @Test
    fun theProvidersAreListedAndAVoiceProfileIsRecordedThenDeleted() {
        var fetched = false
        store.fetchTranslatorProviders { fetched = true }
        waitUntil { fetched }
        // The providers come back in the backend's order, openai before alibaba.
        assertEquals(listOf("openai", "alibaba"), store.availableTranslatorProviders.value.map { it.id })
        assertTrue(store.translatorProviderLanguages.value["alibaba"]!!.any { it.first == "ru" })

        // Two seconds of 16 kHz mono PCM16 as the recording screen uploads it.
        val pcm = ByteArray(64_000) { (it % 50).toByte() }
        // A 44-byte RIFF/WAVE header: RIFF size 36 + 64,000 = 64,036, a 16-byte fmt chunk, PCM
        // format 1, one channel, 16,000 Hz, byte rate 32,000 (16,000 × 2), block align 2, 16 bits,
        // then the data chunk size.
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm.size).array() + pcm
        // The "pending" value tells "callback not yet run" apart from success, which the callback
        // reports as a null error.
        var uploadError: String? = "pending"
        store.uploadVoiceProfile(wav) { _, error -> uploadError = error }
        waitUntil { uploadError != "pending" }
        assertNull(uploadError)
        var registered: Boolean? = null
        store.checkVoiceProfile { status, _ -> registered = status?.registered }
        waitUntil { registered != null }
        assertTrue(registered!!)

        var deleted: Boolean? = null
        store.deleteVoiceProfile { ok, _ -> deleted = ok }
        waitUntil { deleted != null }
        assertTrue(deleted!!)
        // Reset so that the wait below sees the second check and not the first result.
        registered = null
        store.checkVoiceProfile { status, _ -> registered = status?.registered }
        waitUntil { registered != null }
        assertFalse(registered!!)
    }
}
