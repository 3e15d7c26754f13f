/*
 * Lifecycle states of the translator; the socket listener moves Starting to Active.
 */
package com.lorranex.android.translator

enum class DirectTranslatorState {
        Off,
        Starting,
        Active,
        Error
    }
