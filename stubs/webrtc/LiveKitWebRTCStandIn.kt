/*
 * Stand-in for the native half of LiveKit's WebRTC build (package livekit.org.webrtc of
 * io.github.webrtc-sdk:android-prefixed), which ships for Android devices only. As in
 * WebRTCStandIn.kt, Robolectric shadows (named in src/test/resources/robolectric.properties) take
 * the place of the native methods; only those LiveKit reaches while it builds a room and connects
 * its signal socket: the factory and its audio processing. No LiveKit media server
 * stands in (see stubs/backend/VaskBackendStandInCalls.kt), so a room never gets to create peer
 * connections here.
 */
package stubs.webrtc

import android.content.Context
import livekit.org.webrtc.ExternalAudioProcessingFactory
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.VideoDecoderFactory
import livekit.org.webrtc.VideoEncoderFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowLiveKitPeerConnectionFactory {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context?, options: PeerConnectionFactory.Options?, audioDeviceModule: Long, audioEncoderFactory: Long,
            audioDecoderFactory: Long, encoderFactory: VideoEncoderFactory?, decoderFactory: VideoDecoderFactory?, audioProcessing: Long,
            fecController: Long, networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory =
            ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType, Heap.put(Factory())))
    }
}

@Implements(value = ExternalAudioProcessingFactory::class, isInAndroidSdk = false)
class ShadowLiveKitExternalAudioProcessingFactory {
    companion object {
        @JvmStatic @Implementation fun nativeGetDefaultApm(): Long = Heap.put("audio-processing")
        @JvmStatic @Implementation fun nativeSetCapturePostProcessing(processing: ExternalAudioProcessingFactory.AudioProcessing?): Long = Heap.put("capture-post-processing")
        @JvmStatic @Implementation fun nativeSetRenderPreProcessing(processing: ExternalAudioProcessingFactory.AudioProcessing?): Long = Heap.put("render-pre-processing")
    }
}
