/*
 * Lazily creates one shared EglBase and one PeerConnectionFactory for WebRTC. ensureFactory uses
 * double-checked locking: it reads the volatile field without the lock and again inside it, so
 * only the first caller initializes WebRTC and builds the factory. The factory's video encoder and
 * decoder use the shared EGL context.
 */
package com.lorranex.android.games

import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

object VaskNekoWebRTC {
    @Volatile private var egl: EglBase? = null
    @Volatile private var factory: PeerConnectionFactory? = null

    fun eglBase(): EglBase = egl ?: EglBase.create().also { egl = it }

    fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }
            // VaskAppContext.context must be set first. Otherwise error throws
            // IllegalStateException and no factory is stored.
            val ctx = VaskAppContext.context ?: error("VaskAppContext not initialized")
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )
            val eglContext = eglBase().eglBaseContext
            val enc = DefaultVideoEncoderFactory(eglContext, /* enableIntelVp8Encoder= */ true, /* enableH264HighProfile= */ true)
            val dec = DefaultVideoDecoderFactory(eglContext)
            return PeerConnectionFactory.builder()
                .setVideoEncoderFactory(enc)
                .setVideoDecoderFactory(dec)
                .createPeerConnectionFactory()
                .also { factory = it }
        }
    }
}
