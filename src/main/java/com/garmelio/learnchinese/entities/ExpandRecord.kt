package com.garmelio.learnchinese.entities

/**
 * How often the lesson's extension video was opened.
 */
data class ExpandRecord(
        val ID: Int,
        val TotalCount: Int
)
