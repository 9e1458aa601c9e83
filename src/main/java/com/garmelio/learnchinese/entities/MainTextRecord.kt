package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * Counts for the whole lesson text, shaped like QARecord.
 */
data class MainTextRecord(
        val ID: Int,
        val TotalCount: Int,
        @SerializedName("SpeechCount") val speechCount: Int
)
