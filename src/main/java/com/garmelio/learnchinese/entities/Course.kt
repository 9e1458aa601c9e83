package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * Only Sentences, Expand and base may be null; every other field, including the lists, must be
 * present. JSON keys keep their capitalized form (@SerializedName where the property is
 * lowerCamel), so any mapping by name must match them exactly.
 */
data class Course(
    val ID: String,
    val Creator: String,
    val SearchId :String,

    @SerializedName("LocaleTitle") val localeTitle: String,
    @SerializedName("LocaleTitleEnglish") val localeTitleEnglish: String,
    val TitleVoiceUrl: String,//音频链接
    val Press: String,
    val ISBN10ID: String,
    val ISBN13ID: String,

    @SerializedName("CourseID") val courseID: String,
    val TeachingTask: String,
    val CourseAnalysis: String,//课程分析
    val Description: List<String>,
    @SerializedName("VideoUrl") val videoUrl: String,


    @SerializedName("Words") val words: List<OneWord>,
    @SerializedName("Phrases") val phrases: List<OnePhrase>,
    @SerializedName("Sentences") val sentences: List<OneSentence>?,
    @SerializedName("Sections") val sections: List<OneSection>,
    @SerializedName("DiffuseQAID") val diffuseQAID: List<DiffuseQaid>,
    @SerializedName("Expand") val expand:Expand?,
    val OrderName:List<WordBase>,
    @SerializedName("Order") val order:String,
    @SerializedName("SuperOrder") val superOrder:String,
    val SuperOrderName:String,
    val TeachingMaterialOrder:String,

    val TeachingMaterialName: String,
    val Template:String,
    val base: CourseBase?
)
