/*
 * Holds an ID with its TotalCount and SpeechCount values.
 */
package com.garmelio.learnchinese.entities

data class QARecord(
        val ID: Int,
        val TotalCount: Int,
        val SpeechCount: Int
)
