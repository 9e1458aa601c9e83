package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * One paragraph of the lesson text: its demo voice and its characters with pinyin.
 */
data class OneSection(
    @SerializedName("VoiceUrl") val voiceUrl: String,
    @SerializedName("Sentences") val sentences: PhraseSentences
)
