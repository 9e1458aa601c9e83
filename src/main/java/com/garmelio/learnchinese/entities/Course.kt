package com.garmelio.learnchinese.entities

/**
 * Only Sentences, Expand and base may be null; every other field, including the lists, must be
 * present. Field names keep their capitalized form, so any mapping by name must match them
 * exactly.
 */
data class Course(
    val ID: String,
    val Creator: String,
    val SearchId :String,

    val LocaleTitle: String,
    val LocaleTitleEnglish: String,
    val TitleVoiceUrl: String,//音频链接
    val Press: String,
    val ISBN10ID: String,
    val ISBN13ID: String,

    val CourseID: String,
    val TeachingTask: String,
    val CourseAnalysis: String,//课程分析
    val Description: List<String>,
    val VideoUrl: String,


    val Words: List<OneWord>,
    val Phrases: List<OnePhrase>,
    val Sentences: List<OneSentence>?,
    val Sections: List<OneSection>,
    val DiffuseQAID: List<DiffuseQaid>,
    val Expand:Expand?,
    val OrderName:List<WordBase>,
    val Order:String,
    val SuperOrder:String,
    val SuperOrderName:String,
    val TeachingMaterialOrder:String,

    val TeachingMaterialName: String,
    val Template:String,
    val base: CourseBase?
)
