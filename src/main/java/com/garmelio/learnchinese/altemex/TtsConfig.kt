/*
 * Holds mutable, app-wide text-to-speech settings, starting in offline play mode, which any caller
 * can read or change.
 */
package com.garmelio.learnchinese.altemex

import com.altemex.sdk.tts.param.AltemexTtsPlayMode

/**
 * 配置
 */
object TtsConfig {
    var playMode = AltemexTtsPlayMode.OFFLINE
    var isDebugLog = false
    var volume = 100
    var speed = 0
    var pitch = 50
    var sampleRate = 22050
    var startMute = 50
    var endMute = 50
    var endDelay = 0

}
