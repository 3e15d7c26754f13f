/*
 * Describes one styled line of text with size, colour and boldness.
 */
package com.lorranex.android.media

data class Row(val text: String, val size: Float, val color: Int, val bold: Boolean)
