/*
 * Wraps a list of Course entries under the single field RECORDS.
 */
package com.garmelio.learnchinese.entities

data class Courses(
    val RECORDS: List<Course>
)
