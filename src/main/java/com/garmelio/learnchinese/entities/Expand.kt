package com.garmelio.learnchinese.entities

import com.google.gson.annotations.SerializedName

/**
 * The lesson's extension video; the URL may be missing.
 */
data class Expand(@SerializedName("VideoUrl") val videoUrl: String?)
