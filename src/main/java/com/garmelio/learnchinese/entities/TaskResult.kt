package com.garmelio.learnchinese.entities

/**
 * Response envelope. Data is nullable, so callers must handle a missing Tasks payload.
 */
data class TaskResult (
    val ErrCode: Int,
    val ErrMsg: String,
    val Data: Tasks?
)
