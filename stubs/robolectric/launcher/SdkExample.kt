/*
 * An example of the speech SDK's own calls, made as a caller makes them (it is no test): it starts the
 * stand-in SpeechServer and points the SDK's settings at it, says the wake word and then a command
 * (-DwakeWord and -Dcommand) into the robot's microphone, and prints what the SDK answers.
 */
package launcher

import com.altemex.audio.AudioHttpParam
import com.altemex.audio.AudioHttpUtils
import com.altemex.audio.AudioResult
import com.altemex.http.ResponseCallBack
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.AsrOption.*
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrInitMode
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.config.SdkConfig
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import speechserver.SpeechServer

/**
 * Drives the speech SDK against a local SpeechServer built from the same key and secret, whose
 * URLs fill four altemex.* system properties. Wake-up runs offline, then recognition online. Each
 * utterance is queued as UTF-8 bytes plus 16000 zero bytes of silence, so RobotHost.prepare must
 * run first. Only formal type-3202 results set the printed text.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        RobotHost.prepare()
        SdkConfig.setAppKey("example-app-key")
        SdkConfig.setAppSecret("example-secret-for-the-stand-ins")
        val server = SpeechServer(SdkConfig.getAppKey(), SdkConfig.getAppSecret())
        mapOf("wakeUpCheckUrl" to "/wakeup/m/v1/wakeup", "wakeUpUploadUrl" to "/uc/m/v2/upload",
            "dataLinkUrl" to "/data-link/rest/v1/link/get_data_link?", "deviceUrl" to "/rest/v2/device/activate")
            .forEach { (setting, path) -> System.setProperty("altemex.$setting", server.url(path)) }
        val wakeWord = System.getProperty("wakeWord", "你好小明")

        var woken = false
        var heard = ""
        val asr = AltemexAsrEngine(RuntimeEnvironment.getApplication(), null, true)
        asr.setListener(object : IAsrResultListener {
            override fun onResult(type: Int, result: String) {
                if (type == 3201) woken = true
                if (type == 3202) JSONObject(result).takeIf { it.optString("type") == "formal" }
                    ?.let { heard = it.getString("asr_recongize").trim() }
            }
            override fun onError(code: Int) = println("error $code")
            override fun onEvent(type: Int) {}
            override fun onSessionId(id: String) {}
        })
        asr.setOption(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.MIX)
        asr.setOption(ASR_OPTION_ASR_MODE, AltemexAsrMode.OFFLINE)
        asr.setOption(ASR_OPTION_DEVICE_ACTIVE, true)
        asr.init()
        asr.setWakeUpWord(hashSetOf(wakeWord), null)
        asr.startWakeUp()
        RobotHost.speak(wakeWord + "\u0000".repeat(16000))
        RobotHost.idle(3000)
        println("woken: $woken")

        asr.setOption(ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        asr.startAsr(false)
        RobotHost.speak(System.getProperty("command", "打开电视") + "\u0000".repeat(16000))
        RobotHost.idle(3000)
        asr.stopAsr(true)
        RobotHost.idle(2000)
        println("recognized: $heard")
        println("activation: " + if (asr.getOption(ASR_OPTION_DEVICE_TOKEN).toString().isEmpty()) "refused" else "token held")

        var link = "(no answer)"
        AudioHttpUtils.getAudioHttpUrl(AudioHttpParam("music", "kids", "song-1", 1), false, object : ResponseCallBack<AudioResult> {
            override fun onResponse(t: AudioResult) { link = "${t.returnCode} ${t.message}" }
            override fun onError(errMsg: String) { link = "error $errMsg" }
        })
        RobotHost.idle(2000)
        println("data link: $link")
        asr.release()
        server.stop()
    }
}
