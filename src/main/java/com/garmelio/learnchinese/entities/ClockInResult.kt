/*
 * Wraps a clock-in reply: an error code, a message, and record data that may be null.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class ClockInResult(
    @SerializedName("ErrCode") val errCode: Int,
    @SerializedName("ErrMsg") val errMsg: String,
    @SerializedName("Data") val data: ClockInData?
)
