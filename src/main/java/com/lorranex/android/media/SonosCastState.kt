/*
 * Holds the current Sonos cast IP and name as Compose state, so readers recompose when they
 * change; both start null.
 */
package com.lorranex.android.media

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SonosCastState {
    var activeIp: String? by mutableStateOf(null)
    var activeName: String? by mutableStateOf(null)
}
