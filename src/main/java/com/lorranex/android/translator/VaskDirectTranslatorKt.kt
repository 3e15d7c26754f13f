/*
 * Holds a log tag constant visible only inside this file.
 */
package com.lorranex.android.translator

private const val TAG = "VaskDirectTranslator"
