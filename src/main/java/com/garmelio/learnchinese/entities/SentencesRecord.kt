/*
 * Gson maps the SpeechCount key onto speechCount; ID, SentenceID and TotalCount match their keys
 * unchanged.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class SentencesRecord(val ID: Int,
                           val SentenceID: Int,
                           val TotalCount: Int,
                           @SerializedName("SpeechCount") val speechCount: Int)
