/*
 * Marks whether a payload is sent as plaintext or encrypted.
 */
package com.lorranex.android.data

enum class VaskPayloadType {
    Plaintext,
    Encrypted
}
