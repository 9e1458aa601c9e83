/*
 * Robolectric tests that drive the speech SDK's recognition, wake-up, voiceprint, VAD, synthesis
 * and HTTP calls, using audio fed through RobotHost and a local SpeechServer. They check the
 * listener's results and the requests the server recorded. setUp points the SDK's key, secret,
 * udid and service URLs at that server. tearDown releases the engines, then puts back each option
 * changed through set() and runs each restore step, so tests do not leak configuration into each
 * other. Results arrive on SDK threads into concurrent lists, and waitFor polls them in real time
 * while letting the main looper run.
 */
package com.altemex

import android.os.Looper
import cn.altemex.vpr.AltemexVprEngine
import com.altemex.audio.AudioHttpParam
import com.altemex.audio.AudioHttpUtils
import com.altemex.audio.AudioResult
import com.altemex.http.ResponseCallBack
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.AsrOption.*
import com.altemex.jni.UniVadnn
import com.altemex.sdk.asr.audiosource.AecAudioSource
import com.altemex.sdk.asr.audiosource.BaseAudioSource
import com.altemex.sdk.asr.audiosource.DynamicByteStack
import com.altemex.sdk.asr.audiosource.FileAudioSource
import com.altemex.sdk.asr.audiosource.IAudioSource
import com.altemex.sdk.asr.audiosource.JniAudioSource
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.offline.AltemexOfflineEngine
import com.altemex.sdk.asr.param.AltemexAsrInitMode
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.asr.param.AsrParams
import com.altemex.sdk.asr.param.AsrServerConfig
import com.altemex.sdk.config.SdkConfig
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.IAudioTrack
import com.altemex.sdk.tts.impl.ITtsEventListener
import com.altemex.sdk.tts.offline.OfflineTtsThread
import com.altemex.sdk.tts.online.OnlineTtsThread
import com.altemex.sdk.tts.param.AltemexTtsInitMode
import com.altemex.sdk.tts.param.AltemexTtsPlayMode
import com.altemex.sdk.tts.param.TtsParams
import launcher.RobotHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import speechserver.SpeechServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** The speech SDK's calls that no screen reaches, made as a caller makes them. */
@RunWith(RobolectricTestRunner::class)
class SdkCallsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var server: SpeechServer
    /**
     * Each result is stored as (type, text), and errors as (code, ""). The lists are concurrent
     * because the listener is called on SDK threads while the test thread reads them.
     */
    private val results = CopyOnWriteArrayList<Pair<Int, String>>()
    private val events = CopyOnWriteArrayList<Int>()
    private val engines = ArrayList<AltemexAsrEngine>()
    /**
     * Holds the value each option had before its first set() in this test, in the order the
     * options were first set.
     */
    private val saved = LinkedHashMap<AsrOption, Any?>()
    /**
     * Undo steps for static values, run after the engines are released and the options put back.
     */
    private val restore = ArrayList<() -> Unit>()

    private val listener = object : IAsrResultListener {
        override fun onResult(type: Int, result: String) { results.add(type to result) }
        override fun onError(code: Int) { results.add(code to "") }
        override fun onEvent(type: Int) { events.add(type) }
        override fun onSessionId(id: String) {}
    }

    @Before
    fun setUp() {
        RobotHost.prepare()
        // getDeviceUdid falls back to ANDROID_ID or a random id when none is set, so restoring
        // stores that fallback as the udid instead of leaving it unset.
        val key = SdkConfig.getAppKey(); val secret = SdkConfig.getAppSecret(); val udid = SdkConfig.getDeviceUdid()
        restore += { SdkConfig.setAppKey(key); SdkConfig.setAppSecret(secret); SdkConfig.setDeviceUdid(udid) }
        SdkConfig.setAppKey("test-app-key")
        SdkConfig.setAppSecret("test-secret-for-the-stand-ins")
        SdkConfig.setDeviceUdid("robot-udid-1")
        // The server is given the key and secret the SDK now uses. The tests read its verdict from
        // each recorded request's signed field.
        server = SpeechServer("test-app-key", "test-secret-for-the-stand-ins")
        for ((p, path) in listOf("wakeUpCheckUrl" to "/wakeup/m/v1/wakeup", "wakeUpUploadUrl" to "/uc/m/v2/upload",
                "dataLinkUrl" to "/data-link/rest/v1/link/get_data_link?")) {
            // Points each SDK URL property at the server and clears it afterwards. The data-link
            // path is recorded without its trailing ?.
            System.setProperty("altemex.$p", server.url(path))
            restore += { System.clearProperty("altemex.$p") }
        }
    }

    @After
    fun tearDown() {
        engines.forEach { it.release() }
        // saved is non-empty only after set(), which always leaves an engine in the list, so
        // firstOrNull finds one. The options are set on it after its release.
        saved.forEach { (o, v) -> engines.firstOrNull()?.setOption(o, v) }
        restore.forEach { it() }
        server.stop()
    }

    /**
     * A null source leaves the choice of audio input to the engine.
     */
    private fun asr(source: IAudioSource? = null) = AltemexAsrEngine(ctx, source, true).also {
        engines.add(it)
        it.setListener(listener)
    }

    /** Sets an SDK option for this test only. */
    private fun set(option: AsrOption, value: Any) {
        // A set() before asr() makes an extra engine only to carry the option; that engine is
        // released with the rest.
        val e = engines.firstOrNull() ?: asr()
        // Only the first value is saved, so setting an option twice still restores the pre-test
        // value. A List is copied so that later changes to the live list do not alter the saved
        // one.
        if (option !in saved) saved[option] = e.getOption(option).let { if (it is List<*>) it.toList() else it }
        e.setOption(option, value)
    }

    /**
     * Gives ms*32 NUL characters, one UTF-8 byte each: silence(1000) is 32000 bytes, the length
     * the one-shot test calls a 1 s block.
     */
    private fun silence(ms: Int) = "\u0000".repeat(ms * 32)

    /**
     * The text's UTF-8 bytes plus 3200 bytes of silence, padded to an even length. Five CJK
     * characters give 15 + 3200 = 3215, padded to 3216.
     */
    private fun voice(text: String) = (text + silence(100)).toByteArray().let { if (it.size % 2 == 0) it else it + 0 }

    private fun texts(type: Int) = results.filter { it.first == type }.map { it.second }

    /**
     * Returns the asr_recongize field, trimmed, of the last 3202 result whose JSON type is formal,
     * or "" when there is none.
     */
    private fun heard() = texts(3202).map { JSONObject(it) }.lastOrNull { it.optString("type") == "formal" }
        ?.getString("asr_recongize")?.trim().orEmpty()

    /** Waits up to [ms] of real time for [check], letting the main looper run. */
    private fun waitFor(ms: Long = 6000, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // check runs before any idling, so a condition that is already true returns at once. After
        // the deadline it returns false for the caller to assert.
        while (!check()) {
            if (System.currentTimeMillis() > end) return false
            RobotHost.idle(50)
        }
        return true
    }

    private fun pause(ms: Long) = waitFor(ms) { false }

    private fun requests(path: String) = server.requests.filter { it["path"] == path }

    @Test
    fun wakeUpThenOneShotAndNamedGrammars() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.MIX)
        set(ASR_OPTION_ASR_MODE, AltemexAsrMode.OFFLINE)
        set(ASR_OPTION_UPLOAD_WAKE_WORD, false)
        set(ASR_OPTION_WAKE_UP_INTERVAL, 0)
        val asr = asr()
        assertTrue(asr.init())
        assertTrue(asr.setWakeUpWord(hashSetOf("你好小明"), null))
        // <device> has no rule in the file; insertVocab fills it for grammar home with two words.
        val home = File(ctx.filesDir, "home.jsgf").apply { writeText("#JSGF V1.0 utf-8 cn;\ngrammar home;\npublic <cmd> = 打开 <device>;\n") }
        assertTrue(asr.loadJsgf(home.path))
        assertTrue(asr.insertVocab("home", mapOf("device" to listOf("窗帘", "电视"))))
        val music = File(ctx.filesDir, "music.jsgf").apply { writeText("#JSGF V1.0 utf-8 cn;\ngrammar music;\npublic <play> = 播放 (音乐 | 新闻);\n") }
        assertTrue(asr.loadGrammer(music.path))

        assertTrue(asr.startWakeUp())
        // a command before the wake word wakes nothing; the one after it is heard in one shot
        RobotHost.speak("打开窗帘" + silence(400) + "你好小明" + silence(400) + "打开电视")
        assertTrue(waitFor { texts(3201).isNotEmpty() })
        // single() fails if the audio caused more than one wake-up.
        assertEquals("你好小明", JSONObject(texts(3201).single()).getString("wakeUpResult"))
        pause(800)
        // Started after an 800 ms pause, so the command can only come from audio buffered since
        // the wake-up.
        assertTrue(asr.startAsr("home", true))
        assertTrue(waitFor { texts(3213).isNotEmpty() })
        assertEquals(listOf("打开电视"), texts(3213))
        assertTrue(asr.stopAsr(true))

        // These utterances are matched against music; 打开窗帘 is outside that grammar and yields
        // nothing.
        assertTrue(asr.startAsr("music", false))
        RobotHost.speak("打开窗帘" + silence(400) + "播放新闻")
        assertTrue(waitFor { texts(3213).size > 1 })
        pause(300)
        assertEquals(listOf("打开电视", "播放新闻"), texts(3213))
    }

    @Test
    fun oneShotHearsTheBufferedCommandOnce() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.OFFLINE)
        set(ASR_OPTION_ASR_MODE, AltemexAsrMode.OFFLINE)
        set(ASR_OPTION_UPLOAD_WAKE_WORD, false)
        set(ASR_OPTION_WAKE_UP_INTERVAL, 0)
        set(ASR_OPTION_WAKEUP_BUFFER_LENGTH, 32000)
        // from the wake word on, 1 s blocks: the last one is part-filled, and the command sits in the one before
        val said = File(ctx.filesDir, "wake.pcm").apply { writeBytes((silence(100) + "你好小明" + silence(400) + "打开电视" + silence(800)).toByteArray()) }
        // From the wake word on, the audio is 12 + 12800 + 12 + 25600 = 38424 bytes. That makes
        // one full 32000-byte block, with the command near byte 12812, and a 6424-byte remainder.
        val asr = asr(FileAudioSource(said.path, 1))
        assertTrue(asr.init())
        assertTrue(asr.setWakeUpWord(hashSetOf("你好小明"), null))
        val home = File(ctx.filesDir, "home.jsgf").apply { writeText("#JSGF V1.0 utf-8 cn;\ngrammar home;\npublic <cmd> = 打开电视;\n") }
        assertTrue(asr.loadGrammer(home.path))
        assertTrue(asr.startWakeUp())
        assertTrue(waitFor { texts(3201).isNotEmpty() })
        pause(800)
        assertTrue(asr.startAsr("home", true))
        assertTrue(waitFor { texts(3213).isNotEmpty() })
        pause(500)
        // Exactly one result after a further 500 ms, so the buffered command reaches recognition
        // once.
        assertEquals(listOf("打开电视"), texts(3213))
    }

    @Test
    fun doubtfulWakeUpIsCheckedOnlineThenUploaded() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.OFFLINE)
        set(ASR_OPTION_WAKE_UP_INTERVAL, 0)
        set(ASR_OPTION_WAKE_UP_SCORE, 90f)
        set(ASR_OPTION_ONLINE_WAKE_WORD_SCORE, 70f)
        set(ASR_OPTION_UPLOAD_WAKE_WORD, true)
        set(ASR_OPTION_MAIN_WAKE_UP_WORDS, listOf("你好小明"))
        val asr = asr()
        assertTrue(asr.init())
        assertTrue(asr.setWakeUpWord(hashSetOf("你好小明"), null))
        assertTrue(asr.startWakeUp())
        // scored 80 locally (below 90): the first try arms the check, the second is asked online
        RobotHost.speak("嗯你好小明" + silence(800) + "嗯你好小明")
        assertTrue(waitFor { texts(3201).isNotEmpty() })
        val woken = JSONObject(texts(3201).single())
        // 80 is below the local threshold of 90 set above and above the online one of 70.
        assertEquals(80.0, woken.getDouble("netScore"), 0.01)
        assertTrue(waitFor { requests("/wakeup/m/v1/wakeup").isNotEmpty() })
        val check = requests("/wakeup/m/v1/wakeup").single()
        // The check request is signed and names the main wake word and the text heard, the leading
        // 嗯 included.
        assertEquals(listOf("true", "你好小明", "嗯你好小明"), listOf(check["signed"], check["word"], check["text"]))
        assertTrue(waitFor { requests("/uc/m/v2/upload").isNotEmpty() })
        val upload = requests("/uc/m/v2/upload").single()
        // With upload on, the same word and text then go out in one signed upload.
        assertEquals(listOf("true", "你好小明", "嗯你好小明"), listOf(upload["signed"], upload["word"], upload["text"]))
    }

    @Test
    fun aClearedWakeUpStackGivesNothingPastItsEnd() {
        val stack = DynamicByteStack(3200, false)
        stack.addBuffer(ByteArray(640) { 1 }, 640)
        stack.setStart(320)
        stack.clear()
        stack.memSet(0, stack.start, 320)
        // After clear, a copy from the old start gives an empty array, not bytes from the 640
        // added earlier. memSet there must not throw either.
        assertEquals(0, stack.copyBuffer(stack.start, 320).size)
    }

    @Test
    fun voiceprintsEnrolIdentifyCheckAndDelete() {
        val vpr = AltemexVprEngine(ctx)
        assertTrue(vpr.init())
        assertTrue(vpr.startRegister("ming"))
        assertTrue(vpr.register(voice("我叫小明")))
        assertTrue(vpr.register(voice("今天很开心")))
        assertTrue(vpr.stopRegister())
        assertTrue(vpr.startRegister("hong"))
        assertTrue(vpr.register(voice("随便说说")))
        vpr.cancelRegister()
        assertTrue(vpr.startRegister("hong"))
        assertTrue(vpr.register(voice("我是小红呀")))
        assertTrue(vpr.stopRegister())
        assertFalse(vpr.startRegister("ming"))
        assertTrue(vpr.startRegister("quiet"))
        assertTrue(vpr.register(voice("")))
        // voice("") is 3200 bytes of silence: register takes it, but stopRegister refuses, so
        // quiet is not enrolled.
        assertFalse(vpr.stopRegister())

        val names = vpr.vprRegisterList.map { it.name }
        // Names come back in enrolment order. The cancelled try and the silent enrolment left no
        // entry.
        assertEquals(listOf("ming", "hong"), names)
        // identification_result is an index into vprRegisterList, or -1 for a voice that matches
        // no one.
        assertEquals("hong", names[vpr.identifyUser(voice("我是小红呀")).identification_result])
        assertEquals("ming", names[vpr.identifyUser(voice("我叫小明今天很开心")).identification_result])
        assertEquals(-1, vpr.identifyUser(voice("外面在下雨")).identification_result)
        // checkUser gives 1 when the voice matches the given name and 0 when it does not.
        assertEquals(1, vpr.checkUser(voice("我是小红呀"), "hong").verification_result)
        assertEquals(0, vpr.checkUser(voice("我是小红呀"), "ming").verification_result)

        vpr.deleteVprRegister("ming")
        vpr.release()
        val again = AltemexVprEngine(ctx)
        assertTrue(again.init())
        // The deletion outlived release: a new engine reads back only the remaining entry.
        assertEquals(listOf("hong"), again.vprRegisterList.map { it.name })
        // an enrolment whose voiceprint can't be written (its folder is gone) is no success
        File(ctx.filesDir, "vprdata").deleteRecursively()
        assertTrue(again.startRegister("ming"))
        assertTrue(again.register(voice("我叫小明")))
        // register still succeeds; only stopRegister, which writes the voiceprint, fails.
        assertFalse(again.stopRegister())
        again.release()
    }

    @Test
    fun localVadEndsTheUtterance() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.ONLINE)
        set(ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        set(ASR_OPTION_SERVER_VAD_ENABLE, false)
        set(ASR_OPTION_LOCAL_VAD_ENABLE, true)
        set(ASR_OPTION_VAD_BACK_TIME, 0.3f)
        val asr = asr()
        assertTrue(asr.init())
        assertTrue(asr.startAsr(false))
        // Half a second with nothing said raises no 3205, so the event needs speech before the 0.3
        // s of trailing silence.
        pause(500)
        assertFalse(3205 in events)
        RobotHost.speak("你好")
        assertTrue(waitFor { 3205 in events })
        assertTrue(asr.stopAsr(true))
        assertTrue(waitFor { heard().isNotEmpty() })
        assertEquals("你好", heard())
        // release frees the engine's VAD: the handle made just before this probe is unknown afterwards
        val probe = UniVadnn.uniVadInit(File(ctx.filesDir, "vadnn.dat").path, ctx)
        asr.release()
        assertEquals(-1, UniVadnn.uniVadReset(probe - 1))
        UniVadnn.uniVadFree(probe)
    }

    @Test
    fun exitDialogueRequestIsSigned() {
        set(ASR_OPTION_TR_ADDRESS, "127.0.0.1:${server.port}")
        // exitMultiRoundDialogue works without init and sends to the address set above.
        asr().exitMultiRoundDialogue()
        assertTrue(waitFor { requests("/trafficRouter/nlu").isNotEmpty() })
        val nlu = requests("/trafficRouter/nlu").single()
        // The udid is the one setUp set, not the device fallback.
        assertEquals(listOf("true", "cmd_exit_dialog", "robot-udid-1"), listOf(nlu["signed"], nlu["text"], nlu["udid"]))
    }

    @Test
    fun aRefusedActivationLeavesNoTokenAndIsNotRetried() {
        val url = AsrParams.getDeviceUrl(); val token = AsrServerConfig.getServerPath()
        // The device URL and the server path are static, so both are put back.
        restore += { AsrParams.setDeviceUrl(url); AsrServerConfig.setServerPath(token) }
        AsrParams.setDeviceUrl(server.url("/rest/v2/device/activate"))
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.ONLINE)
        set(ASR_OPTION_DEVICE_ACTIVE, true)
        assertTrue(asr().init())
        assertTrue(waitFor { requests("/rest/v2/device/activate").isNotEmpty() })
        Thread.sleep(3500) // a retry would come 3 s after an answer
        val sent = requests("/rest/v2/device/activate")
        // One request only: no retry follows in the 3.5 s waited.
        assertEquals(1, sent.size)
        assertTrue(sent.all { it["signed"] == "true" && it["memo"] == "androidRecord" })
        assertEquals(token, AsrServerConfig.getServerPath())
        // No token was stored: the default "" comes back for an absent key.
        assertEquals("", ctx.getSharedPreferences("altemex_sdk", 0).getString("DEVICE_TOKEN", ""))
    }

    @Test
    fun dataLinkRequestIsSigned() {
        var answer: AudioResult? = null
        var error: String? = null
        // The answer's message is the link the server built from the second and third arguments;
        // the third is also the id sent.
        AudioHttpUtils.getAudioHttpUrl(AudioHttpParam("music", "kids", "song-7", 1), false, object : ResponseCallBack<AudioResult> {
            override fun onResponse(t: AudioResult) { answer = t }
            override fun onError(errMsg: String) { error = errMsg }
        })
        assertTrue(waitFor { answer != null || error != null })
        assertNull(error)
        assertEquals(listOf("dl_0000", server.url("/audio/kids/song-7")), listOf(answer!!.returnCode, answer!!.message))
        val link = requests("/data-link/rest/v1/link/get_data_link").single()
        assertEquals(listOf("true", "song-7"), listOf(link["signed"], link["id"]))
    }

    @Test
    fun fileAecAndFourMicSourcesCarryTheSpeech() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.ONLINE)
        set(ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        // The words are followed by 1 s of silence inside the text, then by voice's own 100 ms.
        fun file(said: String) = File(ctx.filesDir, "$said.pcm").apply { writeBytes(voice(said + silence(1000))) }.path
        // the echo canceller reads its source as fast as it gives, so it gets a paced one (a file)
        val sources = listOf<Pair<IAudioSource, String>>(FileAudioSource(file("文件里的话"), 1) to "",
            AecAudioSource(FileAudioSource(file("回声消除"), 1)) to "", JniAudioSource(false) to "四个麦克风")
        // For the two file sources the speech is already in the file, so nothing is spoken; the
        // four-mic source gets its speech from RobotHost.
        val heard = sources.map { (source, said) ->
            results.clear()
            val asr = asr(source)
            assertTrue(asr.init())
            assertTrue(asr.startAsr(false))
            RobotHost.speak(said)
            // The wait's result is ignored; a miss shows as "" in the final comparison.
            waitFor { heard().isNotEmpty() }
            // cancel ends the session before the next source starts; the engine itself is released
            // in tearDown.
            asr.cancel()
            heard()
        }
        assertEquals(listOf("文件里的话", "回声消除", "四个麦克风"), heard)
    }

    @Test
    fun aSourceThatFailedToOpenIsOpenedOnTheNextStart() {
        set(ASR_OPTION_INIT_MODE, AltemexAsrInitMode.ONLINE)
        set(ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        // The file is deleted first, so the source's first opens fail.
        val pcm = File(ctx.filesDir, "later.pcm").apply { delete() }
        val asr = asr(FileAudioSource(pcm.path, 1))
        assertTrue(asr.init())
        assertFalse(asr.startAsr(false))
        // A second failure followed by a later success shows the open is tried again on each
        // start.
        assertFalse(asr.startAsr(false))
        pcm.writeBytes(voice("你好"))
        assertTrue(asr.startAsr(false))
    }

    @Test
    fun anAecSourceOpenedAgainGivesOnlyTheNewAudio() {
        val session = AtomicInteger(1)
        // Each read takes 50 ms and fills the buffer with the current session number, so every
        // byte shows which session it came from.
        val aec = AecAudioSource(object : BaseAudioSource() {
            override fun openAudioIn() = 0
            override fun readData(data: ByteArray, size: Int): Int {
                val mark = session.get().toByte()
                Thread.sleep(50)
                data.fill(mark, 0, size)
                return size
            }
            override fun closeAudioIn() {}
            override fun set4MicDualWakeup(status: Int) = 0
        })
        assertEquals(0, aec.openAudioIn())
        pause(200)
        session.set(2)
        assertEquals(0, aec.openAudioIn())
        val got = ByteArray(640)
        // A read of 0 or less is retried until data is ready.
        assertTrue(waitFor { aec.readData(got, got.size) > 0 })
        aec.closeAudioIn()
        // All 640 bytes must be 2. A byte left from the first session, or one the read did not
        // fill, would add 1 or 0 to the set.
        assertEquals(setOf<Byte>(2), got.toSet())
    }

    @Test
    fun anOfflineEngineWhoseModelFolderIsMissingDoesNotInit() {
        // a folder given without its separator: the files copy under that name prefix, the recognizer finds no folder
        assertFalse(AltemexOfflineEngine(ctx, File(ctx.filesDir, "asr-").path).init())
    }

    @Test
    fun onlineTtsPlaysTheSynthesizedText() {
        val init = TtsParams.getInitMode(); val play = TtsParams.getPlayMode()
        restore += { TtsParams.setInitMode(init); TtsParams.setPlayMode(play) }
        TtsParams.setInitMode(AltemexTtsInitMode.MIX)
        TtsParams.setPlayMode(AltemexTtsPlayMode.ONLINE)
        val played = ByteArrayOutputStream()
        val opened = AtomicInteger(); val closed = AtomicInteger()
        val track = object : IAudioTrack {
            // Opens and closes are counted so that the cancels below can be checked to give the
            // output back.
            override fun openAudioOut() = 0.also { opened.incrementAndGet() }
            override fun writeData(data: ByteArray, len: Int): Int { synchronized(played) { played.write(data, 0, len) }; return len }
            override fun closeAudioOut() { closed.incrementAndGet() }
            override fun getSimpleRate() = TtsParams.getSampleRate()
        }
        // recognition calls back on its own thread, synthesis on the main one
        AltemexAsrEngine(ctx, null, false)
        // The restore builds one more recognition engine with main-thread callbacks, as asr()
        // does.
        restore += { AltemexAsrEngine(ctx, null, true) }
        val tts = AltemexTtsEngine(ctx, track, true)
        val ttsEvents = CopyOnWriteArrayList<Int>()
        val onMain = CopyOnWriteArrayList<Boolean>()
        tts.setListener(object : ITtsEventListener {
            override fun onEvent(eventCode: Int) { ttsEvents.add(eventCode); onMain.add(Looper.myLooper() == Looper.getMainLooper()) }
            override fun onError(retCode: Int) { ttsEvents.add(retCode) }
        })
        assertTrue(tts.init())
        tts.playTts("你好")
        assertTrue(waitFor { 2201 in ttsEvents })
        // Exactly start, then end. onError adds its code to the same list, so a -30000 or -30001
        // would show here.
        assertEquals(listOf(2202, 2201), ttsEvents)
        // Both events arrive on the main thread, although the recognition engine above was made
        // with false.
        assertEquals(listOf(true, true), onMain)
        assertTrue(synchronized(played) { played.toByteArray() }.any { it != 0.toByte() })
        // cancelled at once, before a busy device has run the synthesis thread, the playback in
        // either mode gives the audio output back
        val caller = Thread.currentThread(); val log = ShadowLog.stream
        restore += { ShadowLog.stream = log }
        // Robolectric prints log lines to ShadowLog.stream. This stream swallows them and stalls a
        // synthesis thread at its first log line.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) { // holds the synthesis thread until the cancel waits for it
                val end = System.currentTimeMillis() + 3000
                // Only synthesis threads wait, until the caller is WAITING inside cancelTts or 3 s
                // have passed.
                if (Thread.currentThread().let { it is OfflineTtsThread || it is OnlineTtsThread })
                    while (caller.state != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(1)
            }
        }
        for (mode in listOf(AltemexTtsPlayMode.OFFLINE, AltemexTtsPlayMode.ONLINE)) {
            TtsParams.setPlayMode(mode)
            tts.playTts("你好")
            tts.cancelTts()
            // The counts add up over the whole test, so equality means every open so far was
            // matched by a close.
            assertEquals(opened.get(), closed.get())
        }
        tts.release()
    }
}
