/*
 * Request body pairing an OpenId with two order strings, Order and SuperOrder.
 */
package com.garmelio.learnchinese.entities

data class TaskRequestBody(
    val OpenId: String,
    val Order: String,
    val SuperOrder: String
)
