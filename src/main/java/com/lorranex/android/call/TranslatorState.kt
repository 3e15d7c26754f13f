/*
 * Lists the translator's lifecycle states and maps server status strings onto them.
 */
package com.lorranex.android.call

enum class TranslatorState {
    Off,
    Requested,
    Connecting,
    Active,
    Stopping,
    Error;

    companion object {
        /**
         * Matching ignores case, so "ACTIVE" gives Active; any unrecognised status falls back to
         * Off.
         */
        fun fromServer(status: String): TranslatorState {
            return when (status.lowercase()) {
                "requested" -> Requested
                "connecting" -> Connecting
                "active" -> Active
                "stopping" -> Stopping
                "error" -> Error
                else -> Off
            }
        }
    }
}
