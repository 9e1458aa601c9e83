/*
 * Immutable pairing of a course title with its dialogue record text.
 */
package com.garmelio.learnchinese.entities

data class DialogueRecord(
    val courseTitle: String,
    val dialogueRecord: String
)
