package com.lorranex.android.call

/** Tool used to draw on the peer's shared screen. */
enum class VaskDrawTool {
    PEN,
}
