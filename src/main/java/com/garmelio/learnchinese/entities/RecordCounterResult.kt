/*
 * Gson fills this reply from the capitalized keys Data, ErrCode and ErrMsg; data may be null.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class RecordCounterResult(@SerializedName("Data") val data: Record?, @SerializedName("ErrCode") val errCode: Int, @SerializedName("ErrMsg") val errMsg: String)
