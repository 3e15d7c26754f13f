/*
 * Holds an Android Context that VaskNekoWebRTC requires before building its factory.
 */
package com.lorranex.android.games

import android.content.Context

object VaskAppContext {
    @Volatile var context: Context? = null
}
