package com.garmelio.learnchinese.entities

/**
 * Task list payload, identified by ID and SearchId.
 */
data class Tasks(
    val ID: Int,
    val SearchId: String,
    val Tasks: List<Task>
)
