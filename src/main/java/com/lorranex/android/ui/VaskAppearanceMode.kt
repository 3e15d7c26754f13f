/*
 * Lists the appearance choices: follow the system, or force light or dark.
 */
package com.lorranex.android.ui

enum class VaskAppearanceMode { System, Light, Dark }
