package com.lorranex.android.call

/** Android call capability level. */
enum class VaskAndroidVideoCallMode {
    /**
     * Turns every call gate off.
     */
    Disabled,
    AudioOnly,
    /**
     * Video is negotiated and rendered, but nothing is captured locally.
     */
    ReceiveOnly,
    Full
}
