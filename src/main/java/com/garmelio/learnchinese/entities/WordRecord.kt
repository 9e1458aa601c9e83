package com.garmelio.learnchinese.entities

/**
 * Immutable record of per-word counts; every field is required, so construction needs all eight
 * values.
 */
data class WordRecord(
    val ID:Int,
    val Word:String,
    val TotalCount:Int,
    val BiShunCount:Int,
    val ZuCiCount:Int,
    val TalkCount:Int,
    val HearCount:Int,
    val WriteCount:Int
)
