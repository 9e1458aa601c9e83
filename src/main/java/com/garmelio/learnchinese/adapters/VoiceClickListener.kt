/*
 * Callback that receives the voice URL behind a tapped play button.
 */
package com.garmelio.learnchinese.adapters

interface VoiceClickListener {
    fun onVoiceItemClick(url : String)
}
