/*
 * Holds a user's monthly clock-in record; Gson maps capitalised JSON keys onto the annotated
 * camel-case fields.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * Fields without annotations, such as ID and OpenID, use their own names as JSON keys.
 */
data class ClockInData(
    // 当前记录的id
    val ID: Int,

    // 用户id
    val OpenID: String,

    // 检索编号
    val SearchId: String,

    // 时间字符串
    val Time: String,

    // 本月第一天是星期几
    @SerializedName("FirstDay") val firstDay: Int,

    // 打卡情况数据
    @SerializedName("MonthData") val monthData: List<Boolean>,

    // 当前月份打卡多少天
    @SerializedName("ClockInDays") val clockInDays: Int,

    // 本月当前连续打卡天数
    @SerializedName("ClockInContinueDays") val clockInContinueDays: Int,
)
