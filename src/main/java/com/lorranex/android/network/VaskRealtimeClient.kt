/*
 * Keeps one OkHttp WebSocket alive for the app under a single lock. The public calls connect,
 * reconnect, reconnectIfNeeded and disconnect set the wanted flag, then open or close through
 * openSocketLocked and closeSocketLocked. Each opened socket gets a Listener tagged with the
 * current generation. That Listener's callbacks update open and connecting and, after a close or
 * failure, post a delayed retry on mainHandler. The retry runnable calls reconnectIfNeeded, so a
 * retry only opens a socket while hasSession holds. Every field except open is touched only inside
 * synchronized(lock), and methods ending in Locked must be called while it is held.
 */
package com.lorranex.android.network

import android.content.Context
import android.os.Handler
import android.util.Log
import com.lorranex.android.data.VaskLocalDataStore
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The app's realtime WebSocket. Every text frame is handed to [onMessage] on the socket's own
 * thread. A socket that drops while a session exists is reopened with a growing delay (1 s up to
 * 30 s); once a socket opens again after a drop, [onReconnected] runs on the main thread.
 *
 * The socket URL and the session token are read from [socketUrl] and [sessionToken] each time a
 * socket is opened, so a new backend address, proxy or token applies to the next connection.
 */
class VaskRealtimeClient(
    private val mainHandler: Handler,
    private val hasSession: () -> Boolean,
    private val onMessage: (String) -> Unit,
    private val onReconnected: () -> Unit,
    private val socksProxy: () -> Proxy?,
    private val socketUrl: () -> String,
    private val sessionToken: () -> String?,
) {
    /**
     * A read timeout of 0 disables it, so a quiet but live socket is not dropped for idleness.
     * Every socket's client is derived from this one with the proxy current at open time.
     */
    private val baseClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        // Pings find a dead connection that the OS never reported.
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Guards every mutable field below; OkHttp's listener thread and the main-thread retry both
     * take it.
     */
    private val lock = Any()
    private var socket: WebSocket? = null
    /** Bumped for every new socket, so callbacks of a replaced socket are ignored. */
    private var generation = 0
    /**
     * True from the moment a socket is requested until its onOpen, onClosed or onFailure runs; it
     * keeps connect() from starting a second socket in the meantime.
     */
    private var connecting = false
    /**
     * Volatile because isConnected reads it without taking the lock.
     */
    @Volatile private var open = false
    /** False after disconnect(): no automatic reconnect until connect() is called again. */
    private var wanted = false
    /**
     * Set by the first successful open. A later open with it already set counts as a reconnection
     * and triggers onReconnected. disconnect() clears it, so the first open after that is not
     * reported.
     */
    private var everOpened = false
    /**
     * Delay for the next scheduled retry; it is reset to 1 s on every successful open and on
     * disconnect.
     */
    private var retryDelayMs = INITIAL_RETRY_MS
    /**
     * True while retryRunnable is posted, so at most one retry is queued at a time.
     */
    private var retryPending = false
    /**
     * Runs on the main handler. The flag is cleared first because scheduleRetryLocked returns
     * early while it is set, and a failure of this attempt must be able to queue the next one.
     */
    private val retryRunnable = Runnable {
        synchronized(lock) { retryPending = false }
        reconnectIfNeeded()
    }

    /**
     * Read without the lock, so it can briefly lag behind a callback that is running.
     */
    val isConnected: Boolean get() = open

    /** Opens the socket unless one is already open or opening. */
    fun connect() {
        synchronized(lock) {
            wanted = true
            // A socket that is still opening counts as present, so repeated connect() calls during
            // that time open nothing new.
            if (open || connecting) return
            openSocketLocked()
        }
    }

    /** Closes the current socket, if any, and opens a new one. */
    fun reconnect() {
        synchronized(lock) {
            wanted = true
            // Closing bumps the generation first, so the old socket's late callbacks, including
            // its onClosed, are ignored and schedule no retry.
            closeSocketLocked("reconnect")
            openSocketLocked()
        }
    }

    /** Reopens the socket when a session exists and no socket is open or opening. */
    fun reconnectIfNeeded() {
        synchronized(lock) {
            // Without a session this neither marks the socket wanted nor opens it, so a retry that
            // fires after the session ends stops here.
            if (!hasSession()) return
            wanted = true
            if (open || connecting) return
            openSocketLocked()
        }
    }

    fun disconnect() {
        synchronized(lock) {
            // With wanted false, scheduleRetryLocked does nothing, so no new attempt follows this
            // close.
            wanted = false
            everOpened = false
            retryDelayMs = INITIAL_RETRY_MS
            closeSocketLocked("disconnect")
        }
    }

    /** Sends one text frame; false when no socket is open or OkHttp refused the frame. */
    fun send(text: String): Boolean {
        // The socket is read under the lock and used outside it; if the socket starts closing in
        // between, OkHttp's send returns false.
        val current = synchronized(lock) { if (open) socket else null } ?: return false
        return current.send(text)
    }

    private fun openSocketLocked() {
        // An explicit open cancels any queued retry. The backoff delay is not reset here; only a
        // successful open resets it.
        if (retryPending) {
            mainHandler.removeCallbacks(retryRunnable)
            retryPending = false
        }
        val token = sessionToken()
        // Without a token, no socket is opened and no retry is scheduled; a later connect or
        // reconnect call is needed.
        if (token == null) {
            Log.d(TAG, "No session token; realtime socket not opened")
            return
        }
        val url = socketUrl()
        // Request.Builder.url throws on a URL it cannot parse; that case is logged and, like a
        // missing token, opens nothing.
        val request = runCatching {
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .build()
        }.getOrElse { error ->
            Log.w(TAG, "Invalid realtime URL $url: ${error.message}")
            return
        }
        // Each socket gets a client copy that shares the base client's pool and settings but uses
        // the proxy read now. A null proxy leaves OkHttp's default proxy selection in place.
        val client = baseClient.newBuilder().proxy(socksProxy()).build()
        // Incremented before the Listener is created, so only this socket's callbacks match.
        // Example: generation 3 becomes 4, and any socket still tagged 3 is ignored from now on.
        val myGeneration = ++generation
        connecting = true
        open = false
        Log.d(TAG, "Connecting to $url")
        socket = client.newWebSocket(request, Listener(myGeneration))
    }

    private fun closeSocketLocked(reason: String) {
        // Bumping first turns every callback of the socket being closed, including the onClosed
        // this close triggers, into a no-op.
        generation++
        if (retryPending) {
            mainHandler.removeCallbacks(retryRunnable)
            retryPending = false
        }
        socket?.let { current ->
            runCatching { current.close(1000, reason) }
            current.cancel()
        }
        socket = null
        connecting = false
        open = false
    }

    /** Schedules the next attempt after a drop or failure, doubling the delay each time. */
    private fun scheduleRetryLocked() {
        // Nothing is queued after disconnect() or while a retry is already pending.
        if (!wanted || retryPending) return
        retryPending = true
        val delay = retryDelayMs
        // The current delay is used now and the stored value doubles for next time: 1 s, 2 s, 4 s,
        // 8 s, 16 s, then 30 s for every later attempt, since 32 s is capped.
        retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
        Log.d(TAG, "Realtime reconnect in ${delay}ms")
        mainHandler.postDelayed(retryRunnable, delay)
    }

    /**
     * Carries the generation of the socket it was created for; every state-changing callback first
     * compares it with the current generation and returns if they differ.
     */
    private inner class Listener(private val myGeneration: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The first open after a fresh connect or a disconnect yields false, and any later
            // open yields true. The onReconnected post happens outside the lock.
            val reopened = synchronized(lock) {
                if (myGeneration != generation) return
                connecting = false
                open = true
                retryDelayMs = INITIAL_RETRY_MS
                val wasOpenedBefore = everOpened
                everOpened = true
                wasOpenedBefore
            }
            Log.i(TAG, "Realtime connected")
            if (reopened) mainHandler.post { onReconnected() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (synchronized(lock) { myGeneration != generation }) return
            // An exception thrown by the handler is logged here instead of propagating into
            // OkHttp's reader thread.
            runCatching { onMessage(text) }.onFailure { Log.e(TAG, "Realtime message handling failed", it) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close frame with the same code, so OkHttp can finish the close
            // and then call onClosed.
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) {
                if (myGeneration != generation) return
                socket = null
                connecting = false
                open = false
                Log.i(TAG, "Realtime closed code=$code reason=$reason")
                // A clean close by the server still counts as a drop and is retried while the
                // socket is wanted.
                scheduleRetryLocked()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) {
                if (myGeneration != generation) return
                socket = null
                connecting = false
                open = false
                Log.w(TAG, "Realtime failure: ${t.message} (http ${response?.code})")
                // A 401/403 means the token is no longer accepted: no retry loop against it.
                if (response?.code == 401 || response?.code == 403) return
                scheduleRetryLocked()
            }
        }
    }

    companion object {
        private const val TAG = "VaskRealtime"
        /**
         * Backoff bounds in milliseconds: the first retry waits 1 s, and no retry waits more than
         * 30 s.
         */
        private const val INITIAL_RETRY_MS = 1_000L
        private const val MAX_RETRY_MS = 30_000L

        /**
         * A push may mean the socket died without notice: the app's socket is replaced by a
         * fresh one, so the matching realtime event is not missed. Nothing happens without a
         * session.
         */
        fun forceReconnectFromPush(context: Context) {
            // Any failure to obtain the store ends the call silently.
            val store = runCatching { VaskLocalDataStore.getInstance(context) }.getOrNull() ?: return
            val client = store.realtimeClient
            // Checked here because reconnect() opens a socket without looking at the session.
            if (!client.hasSession()) return
            client.reconnect()
        }
    }
}
