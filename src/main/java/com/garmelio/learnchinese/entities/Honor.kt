package com.garmelio.learnchinese.entities

/**
 * 个人荣誉中心，学习记录
 */
data class Honor(
    val ID: Int,
    val OpenID: String,
    val SearchId: String,
    val Time: String,
    val TodayWord: Int,
    val TotalWord: Int,
    val TodayPhrase: Int,
    val TotalPhrase: Int,
    val TodaySentence: Int,
    val TotalSentence: Int,
    val TodaySection: Int,
    val TotalSection: Int,
    val TodayText: Int,
    val TotalText: Int,
    val TodayQa: Int,
    val TotalQa: Int,
    val TodayQuestion: Int,
    val TotalQuestion: Int,
    val TodayExpand: Int,
    val TotalExpand: Int
)
