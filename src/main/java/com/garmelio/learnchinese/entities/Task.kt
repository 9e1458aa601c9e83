/*
 * Gson maps the capitalized IsFinished, NowCount, Index and Reward keys onto camel-case
 * properties, while Type, Title and Content match directly.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class Task(val Type: Int, val Title: String, val Content: String, @SerializedName("IsFinished") val isFinished: Boolean, @SerializedName("NowCount") val nowCount: Int, @SerializedName("Index") val index:Int, @SerializedName("Reward") val reward: Int)
