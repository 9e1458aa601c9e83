/*
 * User info response with error fields, reward, level and account details, mapped from capitalized
 * JSON keys. Reward and level arrive as strings, so callers must parse them before any arithmetic.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class UserInfoResult(
    @SerializedName("ErrCode") val errCode: Int,
    @SerializedName("ErrMsg") val errMsg: String,
    @SerializedName("CurReward") val curReward: String,
    @SerializedName("CurLevel") val curLevel: String,
    @SerializedName("CurNeedReward") val curNeedReward: String,
    @SerializedName("Account") val account: String,
    @SerializedName("NickName") val nickName: String
)
