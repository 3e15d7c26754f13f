/*
 * Lists the states a call record can be in, from ringing to how it finished.
 */
package com.lorranex.android.data

enum class VaskVoiceCallStatus {
    Ringing,
    Active,
    Declined,
    Ended,
    Failed,
    Missed,
}
