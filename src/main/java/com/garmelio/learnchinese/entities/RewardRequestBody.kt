/*
 * Immutable holder of an openid string, an integer reward value and two string labels.
 */
package com.garmelio.learnchinese.entities

data class RewardRequestBody(val openid: String,
                             val Rewardvalue: Int,
                             val AppFrom: String,
                             val Action: String)
