package com.lorranex.android.data

/**
 * One user holds at most one emoji; a null emoji removes the user's reaction.
 */
object VaskReactionOps {

    /** Tap-to-send rail emojis. */
    val rail: List<String> = listOf(
        "❤️",
        "👍",
        "👎",
        "😂",
        "‼️",
        "❓",
        "😍",
        "🥱",
        "👌",
        "😌",
        "🙂",
        "🔥",
    )

    /** Replaces `userId`'s reactions with the single `emoji`; null emoji = remove only. */
    fun replacing(
        reactions: List<VaskMessageReaction>?,
        userId: String,
        emoji: String?,
    ): MutableList<VaskMessageReaction> {
        // Dropping every entry for userId first keeps at most one reaction per user, even if the
        // input held duplicates; null input starts empty.
        val updated = reactions?.filterNot { it.userId == userId }?.toMutableList() ?: mutableListOf()
        // Appended last, so the user's new reaction moves to the end.
        if (emoji != null) updated.add(VaskMessageReaction(userId = userId, emoji = emoji))
        return updated
    }

    /** Per-emoji counts, most-used first, ties ordered by emoji. */
    fun aggregate(reactions: List<VaskMessageReaction>?): List<Tally> {
        // Null input yields an empty tally list.
        val list = reactions.orEmpty()
        // Example: [🔥, ❤️, 🔥] gives 🔥=2 then ❤️=1; equal counts sort by emoji string.
        return list.groupingBy { it.emoji }.eachCount().entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { Tally(emoji = it.key, count = it.value) }
    }

    /** Number of reactions carrying one emoji. */
    data class Tally(
        val emoji: String,
        val count: Int,
    )
}
