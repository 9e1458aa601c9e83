package com.garmelio.learnchinese.entities

/**
 * One month's clock-in record for a user; MonthData holds one Boolean per day, offset by FirstDay.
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
    val FirstDay: Int,

    // 打卡情况数据
    val MonthData: List<Boolean>,

    // 当前月份打卡多少天
    val ClockInDays: Int,

    // 本月当前连续打卡天数
    val ClockInContinueDays: Int,
)
