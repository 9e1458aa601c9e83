/*
 * Gson reads the ErrCode key into errCode; ErrMsg already matches its key, so needs no annotation.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class RewardResult(@SerializedName("ErrCode") val errCode: Int, val ErrMsg: String)
