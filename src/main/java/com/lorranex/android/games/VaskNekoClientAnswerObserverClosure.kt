/*
 * SDP observer for setting the local answer. Once the answer is set, it sends the peer
 * connection's local description over the client's ws as a signal/answer JSON message carrying the
 * client's username. A failed set is reported through onState.
 */
package com.lorranex.android.games

import android.util.Log
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class VaskNekoClientAnswerObserverClosure internal constructor(
    private val client: VaskNekoClient,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onCreateFailure(error: String) {}
    override fun onSetSuccess() {
        // Returns without sending anything if there is no peer or no local description.
        val sdp = client.peer?.localDescription?.description ?: return
        Log.d("VaskNeko", "local answer SDP: $sdp".take(600))
        val msg = JSONObject()
            .put("event", "signal/answer")
            .put("sdp", sdp)
            .put("displayname", client.username)
        client.ws?.send(msg.toString())
    }

    override fun onSetFailure(error: String) {
        client.onState("set_local_failed: $error")
    }
}
