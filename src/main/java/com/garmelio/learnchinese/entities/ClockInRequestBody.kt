/*
 * Pairs a user id with a time string for a clock-in request.
 */
package com.garmelio.learnchinese.entities

data class ClockInRequestBody(
    val OpenId: String,
    val Time: String,
)
