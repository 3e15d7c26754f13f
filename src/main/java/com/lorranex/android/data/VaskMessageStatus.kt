/*
 * States a message moves through from local send to read, or failure.
 */
package com.lorranex.android.data

enum class VaskMessageStatus {
    LocalSent,
    ServerAccepted,
    Delivered,
    Read,
    FAILED,
}
