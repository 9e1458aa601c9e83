/*
 * Gson maps the SpeechCount key onto speechCount; ID, SectionID and TotalCount match their keys
 * unchanged.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class SectionRecord(val ID: Int,
                         val SectionID: Int,
                         val TotalCount: Int,
                         @SerializedName("SpeechCount") val speechCount: Int)
