/*
 * Login request with a type and OpenId; NickName defaults to empty when omitted.
 */
package com.garmelio.learnchinese.entities

data class UserLoginRequestBody(
    val Type: String,
    val OpenId: String,
    val NickName: String = ""
)
