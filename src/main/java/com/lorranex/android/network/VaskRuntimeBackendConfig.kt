package com.lorranex.android.network

import android.content.Context

/**
 * Backend configuration; the API base URL comes from [VaskNodeSelector].
 */
object VaskRuntimeBackendConfig {
    /**
     * Resolved on every call, so a new pin or probe result takes effect immediately.
     */
    fun apiBaseUrl(context: Context): String = VaskNodeSelector.currentApiBase(context)
}
