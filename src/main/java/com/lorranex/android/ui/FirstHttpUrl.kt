/*
 * Finds the first http or https link in free text; matching stops at whitespace, angle brackets or
 * a double quote, then trailing punctuation is trimmed.
 */
package com.lorranex.android.ui

private val httpUrlPattern = Regex("""https?://[^\s<>"]+""", RegexOption.IGNORE_CASE)

/**
 * The first http or https URL in the text, without trailing punctuation that ends a sentence
 * (for example "see https://a.b/c." gives "https://a.b/c"); null when the text has none.
 */
fun String.firstHttpUrl(): String? =
    httpUrlPattern.find(this)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'', '"')
