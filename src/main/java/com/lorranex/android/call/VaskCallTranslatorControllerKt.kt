/*
 * Turns translator provider ids into user-facing labels, in Russian when the default locale's
 * language starts with "ru" and in English otherwise.
 */
@file:JvmName("VaskCallTranslatorControllerKt")

package com.lorranex.android.call

import java.util.Locale

private const val TAG = "VaskTranslator"

/** Внутренний идентификатор провайдера → подпись для текущей локали. */
fun translatorProviderDisplayName(id: String): String {
    val ru = Locale.getDefault().language.startsWith("ru")
    // Unknown ids fall back to the id itself with its first character uppercased, so "xyz" becomes
    // "Xyz".
    return when (id) {
        "openai" -> if (ru) "Стандартный" else "Standard"
        "alibaba" -> if (ru) "Продвинутый" else "Advanced"
        else -> id.replaceFirstChar { it.uppercase() }
    }
}
