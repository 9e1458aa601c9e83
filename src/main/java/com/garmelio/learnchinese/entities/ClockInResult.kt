package com.garmelio.learnchinese.entities

/**
 * Data is nullable, so read ErrCode and ErrMsg before using it.
 */
data class ClockInResult(
    val ErrCode: Int,
    val ErrMsg: String,
    val Data: ClockInData?
)
