/*
 * Response envelope where data is read from the JSON key Data and stays null when that key is
 * absent.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class HonorResult(
    val ErrCode: Int,
    val ErrMsg: String,
    @SerializedName("Data") val data: Honor?
)
