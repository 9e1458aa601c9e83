/*
 * Groups the course IDs, user identity, course text and evaluation level, mark and URL into one
 * immutable value.
 */
package com.garmelio.learnchinese.entities

data class commitWorkRequestBody(
    val courseId:Int,
    val searchid:Int,
    val openId:String,
    val Account:String,
    val NickName:String,
    val LocaleTitle:String,
    val courseText:String,
    val EvaluatingLevel:String,
    val EvaluatingMark:Int,
    val EvaluatingUrl:String
)
