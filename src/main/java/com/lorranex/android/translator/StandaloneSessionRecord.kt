/*
 * Holds one translator session's languages, timing and two transcript pairs, and turns it into a
 * text form made of a fixed header line followed by one JSON object. vaultText writes that form
 * and fromVaultText reads it back, returning null for anything that does not match.
 */
package com.lorranex.android.translator

import org.json.JSONObject

data class StandaloneSessionRecord(
    val dateMillis: Long = 0L,
    val provider: String = "alibaba",
    val myLanguage: String = "en",
    val theirLanguage: String = "en",
    val durationMillis: Long = 0L,
    val listenSource: String = "",
    val listenTranslated: String = "",
    val speakSource: String = "",
    val speakTranslated: String = ""
) {
    /**
     * Each transcript field keeps only its last 1500 characters, so a record read back can hold
     * shorter text than the one written.
     */
    fun vaultText(): String = buildString {
        append("VASK-TS-1\n")
        append(JSONObject().apply {
            put("v", 1)
            put("type", "translator_session")
            put("date", dateMillis)
            put("provider", provider)
            put("myLanguage", myLanguage)
            put("theirLanguage", theirLanguage)
            put("duration", durationMillis)
            put("listenSource", listenSource.takeLast(1500))
            put("listenTranslated", listenTranslated.takeLast(1500))
            put("speakSource", speakSource.takeLast(1500))
            put("speakTranslated", speakTranslated.takeLast(1500))
        })
    }

    companion object {
        fun fromVaultText(text: String): StandaloneSessionRecord? {
            // Text without the exact header, newline included, is rejected before any JSON
            // parsing.
            if (!text.startsWith("VASK-TS-1\n")) return null
            return runCatching {
                val root = JSONObject(text.removePrefix("VASK-TS-1\n"))
                // runCatching is inline, so this return leaves fromVaultText itself with null;
                // malformed JSON is caught and also ends as null.
                if (root.optString("type") != "translator_session") return null
                // Missing keys fall back to the same values as the constructor defaults.
                StandaloneSessionRecord(
                    dateMillis = root.optLong("date"),
                    provider = root.optString("provider", "alibaba"),
                    myLanguage = root.optString("myLanguage", "en"),
                    theirLanguage = root.optString("theirLanguage", "en"),
                    durationMillis = root.optLong("duration"),
                    listenSource = root.optString("listenSource"),
                    listenTranslated = root.optString("listenTranslated"),
                    speakSource = root.optString("speakSource"),
                    speakTranslated = root.optString("speakTranslated")
                )
            }.getOrNull()
        }
    }
}
