package com.garmelio.learnchinese.entities

/**
 * Data is nullable, so callers must check ErrCode or null first.
 */
data class RecordCounterResult(val Data: Record?, val ErrCode: Int, val ErrMsg: String)
