package com.garmelio.learnchinese.entities

/**
 * Same shape as SectionRecord, keyed by SentenceID instead.
 */
data class SentencesRecord(val ID: Int,
                           val SentenceID: Int,
                           val TotalCount: Int,
                           val SpeechCount: Int)
