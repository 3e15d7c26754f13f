package com.lorranex.android.data

/** Структурированная выдача карточек из книжных источников. */
data class VaskBookCardListPayload(
    val kind: String = "bookCardList",
    val query: String = "",
    val cards: List<VaskBookCard> = emptyList()
)
