/*
 * Names the two translation directions; the socket listener chooses listen or speak socket state
 * by it.
 */
package com.lorranex.android.translator

enum class DirectTranslatorMode {
        Listen,
        Speak
    }
