package com.garmelio.learnchinese.entities

/**
 * Each count is tracked per SectionID within one record row.
 */
data class SectionRecord(val ID: Int,
                         val SectionID: Int,
                         val TotalCount: Int,
                         val SpeechCount: Int)
