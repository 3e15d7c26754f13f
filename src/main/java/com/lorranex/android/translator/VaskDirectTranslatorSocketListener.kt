/*
 * Receives events from one translator WebSocket, for either the listen or the speak direction, and
 * reports them to the owning VaskDirectTranslator. On open it sends the session configuration,
 * marks that direction ready and, on the main thread, moves a starting translator to Active. Text
 * messages are passed on with their direction and provider. Failures and closes end the session
 * only while it is running, and only for the socket currently held for that direction.
 */
package com.lorranex.android.translator

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class VaskDirectTranslatorSocketListener internal constructor(
        private val direction: DirectTranslatorMode,
        private val providerId: String,
        private val targetLanguage: String,
        private val translator: VaskDirectTranslator
    ) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(
                "VaskDirectTranslator",
                "${direction.name} socket open (provider=$providerId, target=$targetLanguage)"
            )
            webSocket.send(translator.sessionUpdate(providerId, targetLanguage).toString())
            if (direction == DirectTranslatorMode.Listen) translator.listenReady = true else translator.speakReady = true
            // The state change is posted to the main handler rather than made on this callback
            // thread, and the check runs when the post executes, so a stop or error in between
            // keeps the state from becoming Active.
            translator.mainHandler.post {
                if (translator.running && translator.state.value == DirectTranslatorState.Starting) {
                    translator.state.value = DirectTranslatorState.Active
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            translator.handleMessage(direction, providerId, text)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!translator.running) return
            // Ignore events from sockets that have since been replaced
            val active = if (direction == DirectTranslatorMode.Listen) {
                translator.listenSocket
            } else {
                translator.speakSocket
            }
            if (webSocket !== active) return
            Log.e("VaskDirectTranslator", "${direction.name} socket failure: ${t.message}")
            // A failure reports connection_lost, while a close of the active socket reports
            // connection_closed.
            translator.fail("connection_lost")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answer the peer's close so the connection finishes closing and onClosed runs.
            webSocket.close(1000, null)
        }

        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String
        ) {
            if (!translator.running) return
            val active = if (direction == DirectTranslatorMode.Listen) {
                translator.listenSocket
            } else {
                translator.speakSocket
            }
            if (webSocket !== active) return
            translator.fail("connection_closed")
        }
    }
