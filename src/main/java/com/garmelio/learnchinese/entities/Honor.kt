package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * 个人荣誉中心，学习记录
 */
data class Honor(
    val ID: Int,
    val OpenID: String,
    val SearchId: String,
    val Time: String,
    @SerializedName("TodayWord") val todayWord: Int,
    @SerializedName("TotalWord") val totalWord: Int,
    @SerializedName("TodayPhrase") val todayPhrase: Int,
    @SerializedName("TotalPhrase") val totalPhrase: Int,
    @SerializedName("TodaySentence") val todaySentence: Int,
    @SerializedName("TotalSentence") val totalSentence: Int,
    @SerializedName("TodaySection") val todaySection: Int,
    @SerializedName("TotalSection") val totalSection: Int,
    @SerializedName("TodayText") val todayText: Int,
    @SerializedName("TotalText") val totalText: Int,
    @SerializedName("TodayQa") val todayQa: Int,
    @SerializedName("TotalQa") val totalQa: Int,
    val TodayQuestion: Int,
    val TotalQuestion: Int,
    @SerializedName("TodayExpand") val todayExpand: Int,
    @SerializedName("TotalExpand") val totalExpand: Int
)
