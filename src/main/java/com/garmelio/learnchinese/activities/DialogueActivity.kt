/*
 * Runs a spoken question-and-answer drill: each question from the course data is read aloud by the
 * TTS engine, then the ASR engine listens for the learner's reply. Control loops: startDialogue
 * plays a question, its afterPlay starts ASR, onResult matches the recognized text against key
 * words and calls answerAndStartNextDialogue, whose afterPlay advances currentDialogueIndex and
 * calls startDialogue again. When the index reaches the list size, the answers are saved as a
 * dialogue record and a learning-record update is launched before the screen closes. Both engines
 * come from the presenter's single instance, so onPause cancels them and clears their listeners,
 * and onResume replays the sentence held in lastTts.
 */
package com.garmelio.learnchinese.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.DialogueRecord
import com.garmelio.learnchinese.entities.DiffuseQaid
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.Constants
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.constant.AsrConstants
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.ITtsEventListener
import kotlinx.android.synthetic.main.activity_dialogue.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class DialogueActivity : BaseActivity(), IAsrResultListener{

    companion object {
        const val TAG = "DialogueActivity"
    }

    private lateinit var spUtils: SPUtils
    private lateinit var altemexTtsEngine: AltemexTtsEngine
    private lateinit var altemexAsrEngine: AltemexAsrEngine

    // 定时结束回答
    private var startTimeSeconds = 0L
    /**
     * Both hold epoch seconds; onResult compares their gap against 5 seconds.
     */
    private var endTimeSeconds = 0L

    private var mediaPlayer: MediaPlayer? = null
    private var isCH = true
    private var isFirst = true

    // 用户每一轮的回答
    private val userAnswersList = ArrayList<String>()

    // http params
    private val dataJob = Job()
    /**
     * Runs on the main thread; cancelling dataJob in onDestroy also cancels any record update
     * still running here.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)
    /**
     * superOrder and order identify the course for the record key and the learning-record update.
     */
    private var superOrder = 0

    private var order = 0
    private lateinit var openId: String

    private var diffuseQaidList: List<DiffuseQaid> = emptyList()
    /**
     * Indexes both diffuseQaidList and userAnswersList; a value equal to the list size means every
     * question has been answered.
     */
    private var currentDialogueIndex = 0

    // The last sentence said and what follows it: a pause cuts them off, so onResume says it again
    private var lastTts: () -> Unit = {}
    /**
     * Set only by onPause, so the first onResume after onCreate does not replay the welcome that
     * initData already started.
     */
    private var isPaused = false

    override fun getLayoutId() = R.layout.activity_dialogue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolbar.setCenterTitle("对话(Dialogue)")
        // Must run before initData, because initData ends by playing TTS through the engine set
        // here.
        initEngine()
        initData()
    }

    private fun initEngine() {
        TtsAndAsrPresenter.instance.init(applicationContext)
        altemexAsrEngine = TtsAndAsrPresenter.instance.altemexAsrEngine!!
        altemexTtsEngine = TtsAndAsrPresenter.instance.altemexTtsEngine!!

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        altemexAsrEngine.setListener(this)
    }

    private fun initData() {
        spUtils = SPUtils.getInstance(applicationContext)
        isCH = spUtils.getBoolean("isCH")
        isFirst = spUtils.getBoolean("isFirstDialogue")
        openId = spUtils.getString("openId")
        // Defaults to "1" when unset; a stored value that is not an integer makes toInt throw.
        superOrder = spUtils.getString("superOrder", "1").toInt()
        order = spUtils.getString("order", "1").toInt()

        val courseData = DataBusUtils.getCourseData(applicationContext)
        // With no course data the list stays empty, and startDialogue then announces that there is
        // no dialogue and finishes.
        if (courseData != null) {
            diffuseQaidList = courseData.diffuseQAID
        }

        tvCounter.text = "0/${diffuseQaidList.size}"

        welcomeToDialogue()
    }

    private fun welcomeToDialogue() {
        playTts(getString(R.string.introduce_dialogue_cn), afterPlay = { startDialogue() })
    }

    /**
     * Picks one of three cases: no questions, all questions done (index == size), or play the
     * question at the current index and then listen.
     */
    private fun startDialogue() {
        if (diffuseQaidList.isEmpty()) {
            playTts("本课文没有对话哦，请你继续学习其它内容吧!", afterPlay = {
                finish()
            })
        } else if (currentDialogueIndex == diffuseQaidList.size) {
            // beforePlay is not kept in lastTts, so a pause during this closing sentence replays
            // only the sentence, not the save.
            playTts("对话结束了，请你继续学习其它内容吧!", beforePlay = {
                updateDialogueRecord()
                recordDialogueContent()
            }) {
                finish()
            }
        } else  {
            // Shown 1-based: index 0 of 3 questions displays "1/3".
            tvCounter.text = "${currentDialogueIndex + 1}/${diffuseQaidList.size}"
            val diffuseQaid = diffuseQaidList[currentDialogueIndex]
            playTts(diffuseQaid.question, afterPlay = {
                startAsr()
            })
        }
    }

    // 收集对话纪录
    private fun recordDialogueContent() {
        val key =
            DataBusUtils.getCourseTitleAsKey(superOrder.toString(), order.toString())
        // Pairs question i with userAnswersList[i], which requires one stored answer per question;
        // this holds because each round adds its answer before the index advances.
        val stringBuilder = StringBuilder()
        for (i in diffuseQaidList.indices) {
            stringBuilder.append("\n问题${i + 1}：${diffuseQaidList[i].question}\n")
            stringBuilder.append("\n我的回答：${userAnswersList[i]}\n")
        }

        DataBusUtils.addDialogueRecord(key, DialogueRecord(key, stringBuilder.toString()))
    }

    /**
     * beforePlay runs before playback starts; afterPlay runs only when the engine reports event
     * 2201. A fresh listener is set on every call, so only the latest call's afterPlay fires.
     */
    private fun playTts(text: String, beforePlay: () -> Unit = {}, afterPlay: () -> Unit = {}) {
        givHuaZai.setImageResource(R.drawable.gif_huazai)
        tvHuaZai.text = text
        beforePlay()
        // Keeps the text and afterPlay but not beforePlay, for onResume to call.
        lastTts = { playTts(text, afterPlay = afterPlay) }
        altemexTtsEngine.playTts(text)
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onEvent(event: Int) {
                // 2201: TTS 播放结束
                if (event == 2201) {
                    afterPlay()
                }
            }

            override fun onError(error: Int) {
                Log.d(TAG, "tts onError :$error")
            }
        })
    }

    override fun onSessionId(sessionId: String?) {}

    override fun onPause() {
        super.onPause()
        // Marks the first dialogue as seen on every pause.
        spUtils.putBoolean("isFirstDialogue", false)
        // Stops ASR and TTS so callbacks do not keep driving the dialogue while it is paused, and
        // the shared engines let go of this screen. onResume goes on with the dialogue.
        isPaused = true
        cancelAsr()
        altemexTtsEngine.cancelTts()
        altemexAsrEngine.setListener(null)
        altemexTtsEngine.setListener(null)
    }

    override fun onResume() {
        super.onResume()
        if (isPaused) {
            isPaused = false
            // If the pause came while listening, lastTts is the current question with startAsr as
            // afterPlay, so the question is read again and listening restarts.
            lastTts()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
        dataJob.cancel()
    }

    private fun startAsr() {
        givHuaZai.setImageResource(R.drawable.guide_huazai)
        startTimeSeconds = System.currentTimeMillis() / 1000
        // Drops any recognition still running before a new one starts.
        cancelAsr()
        showRecord()
        // Set again on every start because onPause clears the listener.
        altemexAsrEngine.setListener(this)
        altemexAsrEngine.setOption(AsrOption.ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        altemexAsrEngine.startAsr(false)
    }

    private fun cancelAsr() {
        mediaPlayer?.reset()
        altemexAsrEngine.cancel()
    }

    private fun showRecord() {
        givRecord.visibility = View.VISIBLE
        tvUserReply.visibility = View.INVISIBLE
    }

    private fun showUserReply(text: String) {
        tvUserReply.text = text
        givRecord.visibility = View.INVISIBLE
        tvUserReply.visibility = View.VISIBLE
    }

    override fun onResult(event: Int, result: String) {
        Log.d(TAG, "onResult:$result")
        // 3202: ASR 识别结果
        if (event == 3202) {
            try {
                val jsonObject = JSONObject(result)
                val text = jsonObject.getString(AsrConstants.KEY_ASR_RECOGNIZE)
                // A back phrase found anywhere in the text ends the screen at once, with no answer
                // or record saved.
                val backPhrase = Constants.patternBack.find(text, 0)?.value

                if (backPhrase != null) {
                    showUserReply(backPhrase)
                    finish()
                }else {
                    val diffuseQaid = diffuseQaidList[currentDialogueIndex]

                    println("diffuseQaid.WrongKey" + diffuseQaid.wrongKey)
                    println("text" + text)
                    println("isMatchKey(diffuseQaid.WrongKey, text)" + isMatchKey(diffuseQaid.wrongKey, text))

                    // wrongKey is tested before key, so text matching both gets the wrong answer:
                    // with key "是" and wrongKey "不是", the text "不是" contains both and takes
                    // wrongAnswer.
                    if (isMatchKey(diffuseQaid.wrongKey, text)) {
                        answerAndStartNextDialogue(text, diffuseQaid.wrongAnswer)
                        return
                    }

                    if (isMatchKey(diffuseQaid.key, text)) {
                        answerAndStartNextDialogue(text, diffuseQaid.rightAnswer)
                        return
                    }

                    endTimeSeconds = System.currentTimeMillis() / 1000
                    val elapsedSeconds = endTimeSeconds - startTimeSeconds
                    // No key matched: after more than 5 seconds the reply counts as wrong. Started
                    // at 100 and a result at 106 gives 6, which counts as wrong; a result at 105
                    // gives 5, and nothing is done with it.
                    if (elapsedSeconds > 5) {
                        // Resets the timer so the next round measures from this result.
                        startTimeSeconds = endTimeSeconds
                        answerAndStartNextDialogue(text, diffuseQaid.wrongAnswer)
                        return
                    }
                }
            }catch (e: Exception) {
                // Bad JSON or a missing recognition key drops this result without changing the
                // dialogue.
                e.printStackTrace()
            }

        }
    }

    private fun answerAndStartNextDialogue(text: String, answer: String) {
        cancelAsr()
        showUserReply(text)
        // Inserting at currentDialogueIndex needs that index to be at most the list size, or it
        // throws IndexOutOfBoundsException.
        userAnswersList.add(currentDialogueIndex, text)
        tvHuaZai.text = answer
        playTts(answer, afterPlay = {
            // 下一轮对话
            currentDialogueIndex++
            startDialogue()
        })
    }

    /**
     * Splits keyString on "/" and matches if any part is a substring of text; "你好/您好" matches
     * "您好老师". A blank keyString never matches, while an empty part, as in "a//b", matches any
     * text.
     */
    private fun isMatchKey(keyString: String, text: String): Boolean {
        val keys = keyString.trim()
        if (keys.isNotEmpty())
            keys.split("/").forEach {
                if (text.contains(it))
                    return true
            }
        return false
    }
    override fun onEvent(event: Int) {
        Log.d(TAG, "onEvent:$event")
    }

    override fun onError(error: Int) {
        Log.d(TAG, "onError:$error")
    }

    private fun updateDialogueRecord() {
        // Shows loading while the learning record for this course is updated with type "问答".
        coroutineScope.launch {
            showLoading()
            DataBusUtils.updateLearnRecord(openId, null, superOrder, order, "问答", 0, null,  null)
            hideLoading()
        }
    }
}
