/*
 * Gathers, under an ID, a course, a material and a SuperOrder/Order position, the lists of words,
 * phrases, sentences, sections and QAs, plus main text and an expand record. Each list has its own
 * count field, and nothing here ties a count to its list's size.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class Record(
    val ID: Int,
    val CourseID: Int,
    val TeachingMaterialID: Int,
    val SuperOrder: Int,
    val Order: Int,
    @SerializedName("Words") val words: List<WordRecord>,
    val WordCount: Int,
    @SerializedName("Phrases") val phrases: List<PhraseRecord>,
    val PhraseCount: Int,
    @SerializedName("Sentences") val sentences: List<SentencesRecord>,
    val SentenceCount: Int,
    @SerializedName("Sections") val sections: List<SectionRecord>,
    val SectionCount: Int,
    @SerializedName("MainText") val mainText: MainTextRecord,
    val QAs: List<QARecord>,
    val QACount: Int,
    val ExpandRecord: ExpandRecord
)
