/*
 * Observer for creating an answer on pc. A created description is applied as the local description
 * through the client's answerObserver, which then sends it. Create and set failures are reported
 * to onState with distinct prefixes.
 */
package com.lorranex.android.games

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class VaskNekoClientApplyOfferOnSetSuccessClosure1x1 internal constructor(
    private val pc: PeerConnection,
    private val client: VaskNekoClient,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {
        pc.setLocalDescription(client.answerObserver, desc)
    }

    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {
        client.onState("answer_failed: $error")
    }

    override fun onSetFailure(error: String) {
        client.onState("set_local_failed: $error")
    }
}
