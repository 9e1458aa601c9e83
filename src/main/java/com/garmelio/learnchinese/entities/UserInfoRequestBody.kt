/*
 * Request body carrying only an OpenId, as the user info query needs.
 */
package com.garmelio.learnchinese.entities

data class UserInfoRequestBody(
    val OpenId: String
)
