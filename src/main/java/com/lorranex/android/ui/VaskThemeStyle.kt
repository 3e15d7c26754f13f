/*
 * Enumerates two theme style choices, VaskBlue and Classic.
 */
package com.lorranex.android.ui

enum class VaskThemeStyle {
    VaskBlue,
    Classic
}
