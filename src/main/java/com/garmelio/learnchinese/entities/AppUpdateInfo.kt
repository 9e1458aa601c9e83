/*
 * Holds app update information as one wrapped response value.
 */
package com.garmelio.learnchinese.entities

data class AppUpdateInfo(
    val response: Response
)
