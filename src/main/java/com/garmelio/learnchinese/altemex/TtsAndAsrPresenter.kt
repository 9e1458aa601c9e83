/*
 * Keeps one recognition engine and one synthesis engine for the whole app. init builds each only
 * while its field is null, so repeated init calls reuse them. The synthesis settings are copied
 * from TtsConfig into the static TtsParams before that engine is built, since AltemexTtsEngine
 * reads its modes and options from there. release clears both fields. releaseTtsEngine clears only
 * synthesis, so the next init rebuilds just that engine.
 */
package com.garmelio.learnchinese.altemex

import android.content.Context
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.param.AltemexAsrInitMode
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.audiotrack.AndroidAudioTrack
import com.altemex.sdk.tts.param.TtsParams

/**
 * 全局唯一的语音识别与语音合成引擎
 * init 可重复调用；release 之后再次 init 会重新创建引擎
 */
class TtsAndAsrPresenter private constructor() {

    companion object {
        @JvmField
        val instance = TtsAndAsrPresenter()

        fun getInstance() = instance
    }

    var altemexAsrEngine: AltemexAsrEngine? = null
    var altemexTtsEngine: AltemexTtsEngine? = null

    fun init(context: Context) {
        if (altemexAsrEngine == null) {
            val asrEngine = AltemexAsrEngine(context, null, true)
            // 应用只使用在线识别
            asrEngine.setOption(AsrOption.ASR_OPTION_INIT_MODE, AltemexAsrInitMode.ONLINE)
            asrEngine.init()
            // The engine is stored whatever init() returned, so only release makes a later init
            // build a new one.
            altemexAsrEngine = asrEngine
        }
        if (altemexTtsEngine == null) {
            TtsParams.setPlayMode(TtsConfig.playMode)
            TtsParams.setDebugEnabled(TtsConfig.isDebugLog)
            TtsParams.setVolume(TtsConfig.volume)
            TtsParams.setSpeed(TtsConfig.speed)
            TtsParams.setPitch(TtsConfig.pitch)
            TtsParams.setSampleRate(TtsConfig.sampleRate)
            TtsParams.setStartMute(TtsConfig.startMute)
            TtsParams.setEndMute(TtsConfig.endMute)
            // The track is built at TtsConfig.sampleRate, the same rate just put into TtsParams.
            val ttsEngine = AltemexTtsEngine(context, AndroidAudioTrack(TtsConfig.sampleRate), true)
            ttsEngine.init()
            altemexTtsEngine = ttsEngine
        }
    }

    fun release() {
        altemexAsrEngine?.release()
        altemexAsrEngine = null
        releaseTtsEngine()
    }

    fun releaseTtsEngine() {
        // The listener is shared by all engines: the screen that set it must not hear the next engine's events.
        altemexTtsEngine?.setListener(null)
        altemexTtsEngine?.release()
        altemexTtsEngine = null
    }
}
