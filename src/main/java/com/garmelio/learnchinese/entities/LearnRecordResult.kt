package com.garmelio.learnchinese.entities

/**
 * Carries only an error code and message, with no data payload.
 */
data class LearnRecordResult(
    val ErrCode: Int,
    val ErrMsg: String
)
