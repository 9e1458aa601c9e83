package com.garmelio.learnchinese.entities

/**
 * User info response. Reward and level values arrive as strings, not numbers.
 */
data class UserInfoResult(
    val ErrCode: Int,
    val ErrMsg: String,
    val CurReward: String,
    val CurLevel: String,
    val CurNeedReward: String,
    val Account: String,
    val NickName: String
)
