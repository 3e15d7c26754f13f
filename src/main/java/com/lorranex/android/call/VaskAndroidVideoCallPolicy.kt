/*
 * Derives each Android call gate from one fixed mode: calls unless Disabled, video negotiation and
 * renderers in ReceiveOnly or Full, local capture only in Full.
 */
package com.lorranex.android.call

/** Deterministic Android video capability gates. */
object VaskAndroidVideoCallPolicy {
    /**
     * Reason codes matching the gates; this object never returns them itself.
     */
    const val disabledReason: String = "ANDROID_VIDEO_CALLS_DISABLED_ANDROID_BRINGUP"
    const val negotiationDisabledReason: String = "ANDROID_WEBRTC_VIDEO_NEGOTIATION_DISABLED_ANDROID_VIDEO_BRINGUP"
    const val localCaptureDisabledReason: String = "ANDROID_LOCAL_VIDEO_CAPTURE_DISABLED_ANDROID_VIDEO_BRINGUP"
    const val rendererDisabledReason: String = "ANDROID_WEBRTC_VIDEO_RENDERERS_DISABLED_ANDROID_VIDEO_BRINGUP"

    /** Current Android call capability; the gates below derive from it. */
    val mode: VaskAndroidVideoCallMode = VaskAndroidVideoCallMode.Full

    val callsEnabled: Boolean get() = mode != VaskAndroidVideoCallMode.Disabled
    /**
     * With mode Full all four gates are true; AudioOnly leaves only callsEnabled.
     */
    val webRtcVideoNegotiationEnabled: Boolean get() = mode == VaskAndroidVideoCallMode.ReceiveOnly || mode == VaskAndroidVideoCallMode.Full
    val localVideoCaptureEnabled: Boolean get() = mode == VaskAndroidVideoCallMode.Full
    val videoRenderersEnabled: Boolean get() = mode == VaskAndroidVideoCallMode.ReceiveOnly || mode == VaskAndroidVideoCallMode.Full
}
