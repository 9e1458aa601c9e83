package com.garmelio.learnchinese.entities

/**
 * Data is nullable, so callers must handle a missing Honor.
 */
data class HonorResult(
    val ErrCode: Int,
    val ErrMsg: String,
    val Data: Honor?
)
