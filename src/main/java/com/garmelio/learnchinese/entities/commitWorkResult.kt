/*
 * Holds an error code and message, which Gson reads from the keys ErrCode and ErrMsg.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class commitWorkResult(
    @SerializedName("ErrCode") val errCode:Int,
    @SerializedName("ErrMsg") val errMsg:String
)
