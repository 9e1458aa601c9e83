/*
 * Eight-field request body with OpenId and NickName, plus SuperOrder, Order, Module, ItemId,
 * Content and LearnType values.
 */
package com.garmelio.learnchinese.entities

data class LearnRecordRequestBody(
    val OpenId: String,
    val NickName: String,
    val SuperOrder: Int,
    val Order: Int,
    val Module: String,
    val ItemId: Int,
    val Content: String,
    val LearnType: String
)
