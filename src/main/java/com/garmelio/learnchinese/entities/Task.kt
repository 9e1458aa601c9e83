package com.garmelio.learnchinese.entities

/**
 * Field names with capitals must match the incoming task data keys.
 */
data class Task(val Type: Int, val Title: String, val Content: String, val IsFinished: Boolean, val NowCount: Int, val Index:Int, val Reward: Int)
