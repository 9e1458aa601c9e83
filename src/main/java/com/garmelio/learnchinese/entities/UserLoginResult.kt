/*
 * Login response giving an error code, message and the OpenId for the user.
 */
package com.garmelio.learnchinese.entities

data class UserLoginResult(
    val ErrCode: Int,
    val ErrMsg: String,
    val OpenId: String
)
