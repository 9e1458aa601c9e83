/*
 * Holds one word's ID, its text and several integer counts, as read by Gson.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys Word and HearCount fill the lowercase properties word and hearCount.
 */
data class WordRecord(
    val ID:Int,
    @SerializedName("Word") val word:String,
    val TotalCount:Int,
    val BiShunCount:Int,
    val ZuCiCount:Int,
    val TalkCount:Int,
    @SerializedName("HearCount") val hearCount:Int,
    val WriteCount:Int
)
