/*
 * Carries an OpenId and a SuperOrder/Order position, with NickName defaulting to an empty string
 * when a constructor call leaves it out.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class RecordCounterBody(
        @SerializedName("OpenId") val openId: String,
        val NickName: String = "",
        @SerializedName("SuperOrder") val superOrder: Int,
        @SerializedName("Order") val order: Int
)
