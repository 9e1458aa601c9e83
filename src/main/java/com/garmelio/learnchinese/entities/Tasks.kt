/*
 * Holds an ID, a search id and the task list read from the JSON key Tasks.
 */
package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

data class Tasks(
    val ID: Int,
    val SearchId: String,
    @SerializedName("Tasks") val tasks: List<Task>
)
