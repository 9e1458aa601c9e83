/*
 * Response wrapper whose capitalized JSON keys map to camelCase properties; data is nullable, so
 * callers must handle a missing Tasks payload.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class TaskResult (
    @SerializedName("ErrCode") val errCode: Int,
    @SerializedName("ErrMsg") val errMsg: String,
    @SerializedName("Data") val data: Tasks?
)
