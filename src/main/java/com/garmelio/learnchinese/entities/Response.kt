/*
 * Immutable holder of a versions string, an update flag and two URL strings.
 */
package com.garmelio.learnchinese.entities

data class Response(val versions: String,
                    val update: Boolean,
                    val wgtUrl: String,
                    val pkgUrl: String)
