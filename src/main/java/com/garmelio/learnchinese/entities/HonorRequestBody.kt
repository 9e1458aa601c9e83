/*
 * Two-field request body: an OpenId string and an integer ExpandTime, whose property names are
 * kept exactly as written.
 */
package com.garmelio.learnchinese.entities

data class HonorRequestBody(
    val OpenId: String,
    val ExpandTime: Int
)
