/*
 * Gives an SdpObserver whose four callbacks do nothing, so subclasses override only the ones they
 * need.
 */
package com.lorranex.android.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
