/*
 * Player listener that logs any playback error under the VaskVideo tag and takes no other action.
 */
package com.lorranex.android.chat

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class VaskChatThreadScreenVaskVideoPlayerDialogPlayerClosure2x1x1x1 internal constructor() : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        Log.e("VaskVideo", "fullscreen playback failed", error)
    }
}
