package com.garmelio.learnchinese.entities

/**
 * Holds only the error code and message, with no payload.
 */
data class RewardResult(val ErrCode: Int, val ErrMsg: String)
