package com.garmelio.learnchinese.entities

/**
 * Each list travels with its own count field; nothing here keeps a count equal to its list's size.
 */
data class Record(
    val ID: Int,
    val CourseID: Int,
    val TeachingMaterialID: Int,
    val SuperOrder: Int,
    val Order: Int,
    val Words: List<WordRecord>,
    val WordCount: Int,
    val Phrases: List<PhraseRecord>,
    val PhraseCount: Int,
    val Sentences: List<SentencesRecord>,
    val SentenceCount: Int,
    val Sections: List<SectionRecord>,
    val SectionCount: Int,
    val MainText: MainTextRecord,
    val QAs: List<QARecord>,
    val QACount: Int,
    val ExpandRecord: ExpandRecord
)
