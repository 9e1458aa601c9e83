package com.garmelio.learnchinese.entities

/**
 * Per-phrase counters; TotalCount sits alongside separate counts for each activity kind.
 */
data class PhraseRecord(
        val ID: Int,
        val Phrase: String,
        val TotalCount: Int,
        val ShiYiCount: Int,
        val LiJuCount: Int,
        val ImgCount: Int,
        val TalkCount: Int,
        val HearCount: Int
)
