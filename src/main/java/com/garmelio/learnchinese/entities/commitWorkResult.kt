package com.garmelio.learnchinese.entities

/**
 * Result holding an error code and a message, both non-null and fixed once constructed.
 */
data class commitWorkResult(
    val ErrCode:Int,
    val ErrMsg:String
)
