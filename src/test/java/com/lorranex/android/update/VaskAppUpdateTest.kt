package com.lorranex.android.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.forgetStore
import com.lorranex.android.data.VaskLocalDataStoreTest.Companion.useBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Job 55: the update check. The backend stand-in does not serve GET /app/android/latest yet, so the
 * test answers that one path from its own loopback server at the Custom backend address.
 */
@RunWith(RobolectricTestRunner::class)
class VaskAppUpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private var answer = 200 to "{}"
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/app/android/latest") { exchange ->
            val body = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun tearDown() {
        // The update state lives as long as the process: a check that finds no newer build clears
        // it, so no gate is left over the screens of the tests that follow.
        answer = 200 to "{}"
        useBackend(context, "http://127.0.0.1:${server.address.port}/")
        runBlocking { VaskAppUpdate.check(context, force = true) }
        server.stop(0)
        forgetStore()
    }

    @Test
    fun aRequiredUpdateFromTheBackendClosesTheGateAndAFailedCheckKeepsItClosed() = runBlocking {
        AndroidKeyStoreStandIn.install()
        useBackend(context, "http://127.0.0.1:${server.address.port}/")
        val current = VaskAppUpdate.currentVersionCode(context)
        answer = 200 to """{"latestVersionCode":${current + 1},"minVersionCode":${current + 1},"required":false,"downloadUrl":"http://127.0.0.1/app.apk","messageEn":"Please update"}"""
        VaskAppUpdate.check(context, force = true)
        val info = VaskAppUpdate.state.value
        assertEquals(null, info.error)
        assertTrue(info.required(current))
        assertEquals("Please update", info.messageEn)

        answer = 500 to "{}"
        VaskAppUpdate.check(context, force = false) // within a minute of the last check: skipped
        assertEquals(null, VaskAppUpdate.state.value.error)
        VaskAppUpdate.check(context, force = true)
        assertEquals("http_500", VaskAppUpdate.state.value.error)
        assertTrue(VaskAppUpdate.state.value.required(current))
    }

    @Test
    fun anUpdateIsRequiredOnlyWhenNewerAndFlaggedOrBelowTheMinimum() {
        assertFalse(VaskAppUpdateInfo(latestCode = 5, minCode = 9, requiredFlag = true).required(5))
        assertFalse(VaskAppUpdateInfo(latestCode = 6, minCode = 5).required(5))
        assertTrue(VaskAppUpdateInfo(latestCode = 6, minCode = 5, requiredFlag = true).required(5))
        assertTrue(VaskAppUpdateInfo(latestCode = 7, minCode = 6).required(5))
    }
}
