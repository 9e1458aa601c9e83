/*
 * Holds per-phrase counters; Gson maps only Phrase and HearCount through SerializedName, and the
 * other properties match JSON keys by their own names.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class PhraseRecord(
        val ID: Int,
        @SerializedName("Phrase") val phrase: String,
        val TotalCount: Int,
        val ShiYiCount: Int,
        val LiJuCount: Int,
        val ImgCount: Int,
        val TalkCount: Int,
        @SerializedName("HearCount") val hearCount: Int
)
