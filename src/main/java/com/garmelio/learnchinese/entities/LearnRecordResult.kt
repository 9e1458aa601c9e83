/*
 * Response holding only an error code and message, read from the JSON keys ErrCode and ErrMsg.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class LearnRecordResult(
    @SerializedName("ErrCode") val errCode: Int,
    @SerializedName("ErrMsg") val errMsg: String
)
