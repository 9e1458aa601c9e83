package com.garmelio.learnchinese.entities

/**
 * NickName may be omitted and defaults to empty; OpenId and both order values are required.
 */
data class RecordCounterBody(
        val OpenId: String,
        val NickName: String = "",
        val SuperOrder: Int,
        val Order: Int
)
