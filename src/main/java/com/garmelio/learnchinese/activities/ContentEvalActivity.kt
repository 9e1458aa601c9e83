/*
 * Plays a lesson's text section by section, highlighting words in step with the audio. When the
 * last section ends, a TTS prompt invites the child to read the whole text aloud, and that reading
 * is run through an oral evaluation. onCreate loads the sections from DataBusUtils, and
 * parseSections flattens their words into aligned pinyin and Chinese lists plus the evaluation
 * text. playOneSection then chains itself through sectionIndex until the last section finishes.
 * The SDK callbacks clear evalSession when a session ends, and onStop hands the parsed result to
 * EvalDetailActivity.
 */
package com.garmelio.learnchinese.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.TextView
import com.google.gson.Gson
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.EvalResult
import com.garmelio.learnchinese.entities.OneSection
import com.garmelio.learnchinese.altemex.OralEvalUtils
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.garmelio.learnchinese.views.PinYinTextView
import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory
import com.altemex.edu.oraleval.sdk.sep15.SDKError
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.ITtsEventListener
import cn.yunzhisheng.oralEdu
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.droidsonroids.gif.GifImageView

/**
 * Receives the callbacks of every evaluation session that startOralEval opens.
 */
class ContentEvalActivity : BaseActivity(), IOralEvalSDK.ICallback {

    companion object {
        private const val TAG = "ContentEvalActivity"
    }

    /**
     * Index of the section now playing. Only the completion listener in playOneSection advances
     * it, and initAnimation uses it to count the words of earlier sections.
     */
    private var sectionIndex: Int = 0
    private var mediaPlayer = MediaPlayer()
    /**
     * Non-null while an evaluation is running. startOralEval uses it to choose between starting
     * and stopping, and each end callback sets it back to null.
     */
    private var evalSession: IOralEvalSDK? = null
    /**
     * Filled in parallel by parseSections with one entry per word, so index i in this list and in
     * pinYinList refers to the same word.
     */
    private val chineseList = arrayListOf<String>()
    private val pinYinList = arrayListOf<String>()
    private var sections: List<OneSection> = emptyList()
    /**
     * Concatenated Chinese text of every word, which is sent to the evaluator. It is assigned only
     * in parseSections, which runs only when sections is non-empty.
     */
    private lateinit var sectionString: String
    private var valueAnimator: ValueAnimator? = null
    private lateinit var altemexTtsEngine: AltemexTtsEngine

    /* 协程相关定义 */
    private val dataJob: CompletableJob = Job()
    /**
     * Coroutines launched here run on the main thread under dataJob.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + dataJob)

    override fun getLayoutId(): Int = R.layout.activity_eval

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the TTS engine must exist before inviteChildSpeak can run, and initData
        // must fill sections before initView reads them.
        initEngine()
        initData()
        initView()
    }

    private fun initEngine() {
        TtsAndAsrPresenter.instance.init(applicationContext)
        // The !! throws here if the presenter's init left the engine null.
        altemexTtsEngine = TtsAndAsrPresenter.instance.altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun initView() {
        toolbar.setCenterTitle("课文(Content)")
        // The record button stays disabled until the invitation prompt finishes in
        // inviteChildSpeak.
        findViewById<GifImageView>(R.id.givRecord).isEnabled = false
        if (sections.isNotEmpty()) {
            // Must run before setPinYinAndChineseList, because it is what fills both lists.
            parseSections()
            findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).setPinYinAndChineseList(
                pinYinList, chineseList
            ).setChangeColor(Color.YELLOW)
            //播放语音
            playOneSection(sectionIndex, sections[sectionIndex])
        }
        findViewById<GifImageView>(R.id.givRecord).setOnClickListener {
            startOralEval()
        }
    }

    private fun playOneSection(index: Int, section: OneSection) {
        try {
            // A fresh player is created for every section, the previous one released, and the
            // listeners below refer to this field, so they act on whichever player is current.
            mediaPlayer.release()
            mediaPlayer = MediaPlayer()
            Log.d(TAG, "index:$index, ${section.voiceUrl}")
            mediaPlayer.setDataSource(section.voiceUrl)
            mediaPlayer.prepareAsync()
            // Playback and the highlight animator start only once preparation finishes, because
            // initAnimation needs the player's duration.
            mediaPlayer.setOnPreparedListener {
                initAnimation(index, section)
                mediaPlayer.start()
                valueAnimator?.start()
            }
            mediaPlayer.setOnCompletionListener {
                // Example: with 3 sections, finishing section 1 plays section 2, and finishing
                // section 2 (the last) invites the child to speak.
                if (sectionIndex + 1 < sections.size) {
                    playOneSection(++sectionIndex, sections[sectionIndex].apply {
                        println("sections[sectionIndex]:$this")
                    })
                } else {
                    inviteChildSpeak()
                }
            }
            // Returning false makes MediaPlayer call the completion listener next, so a failed
            // section still advances to the next one or to the invitation.
            mediaPlayer.setOnErrorListener { _, _, _ ->
                oralEdu.stop()
                return@setOnErrorListener false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            inviteChildSpeak()
        }
    }

    private fun initAnimation(
        index: Int,
        section: OneSection
    ) {
        // Duration of the prepared track in milliseconds; the animator runs for exactly this long.
        val duration = mediaPlayer.duration
        valueAnimator = ValueAnimator.ofFloat((duration / 100).toFloat()).apply {
            this.duration = duration.toLong()
            interpolator = LinearInterpolator()
            var wordsBefore = 0
            // Words of all earlier sections are summed so the highlight index continues from where
            // the previous section ended; a section without a words list adds none, as in
            // parseSections.
            for (j in 0 until index) {
                wordsBefore += (sections[j].sentences.words?.size ?: 0).apply {
                    println("sections[i].Sentences.Words?.size!!:$this")
                }
            }
            println("wordsBefore:$wordsBefore")
            addUpdateListener {
                // Global highlight index = words before this section + elapsed fraction × words in
                // this section; e.g. with 12 words before, 5 words and 40% played, 12 + 0.4 × 5 = 14.
                val highlightIndex =
                    wordsBefore + mediaPlayer.currentPosition / duration.toFloat() * (section.sentences.words?.size
                        ?: 0)
                findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).setCurrentColorTextIndex(
                    highlightIndex.toInt()
                )
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // Both end and cancel clear the playing state, so the view is not left marked as
                // playing after the animator stops.
                override fun onAnimationEnd(animation: Animator?) {
                    findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).setPlayingState(false)
                }

                override fun onAnimationCancel(animation: Animator?) {
                    findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).setPlayingState(false)
                }

                override fun onAnimationStart(animation: Animator?) {
                    findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).setPlayingState(true)
                }
            })
        }
    }

    /**
     * 播放完音频后，由“花仔”邀请孩子朗读。
     */
    private fun inviteChildSpeak() {
        // Any TTS that is still speaking is cancelled before the invitation is spoken.
        altemexTtsEngine.cancelTts()
        //提示邀请孩子朗读
        findViewById<GifImageView>(R.id.givHuazaiTips).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTips).visibility = View.VISIBLE
        altemexTtsEngine.playTts(getString(R.string.invite_child_speak))
        // The listener is replaced on every call.
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onError(error: Int) {}
            override fun onEvent(event: Int) {
                // Only event 2201 reveals and enables the record button and hides the prompt. It
                // also starts evaluation at once, so the child does not need to tap.
                if (event == 2201) {
                    //邀请孩子朗读结束后，显示录音按钮并隐藏提示，开始评测。
                    findViewById<GifImageView>(R.id.givRecord).apply {
                        visibility = View.VISIBLE
                        isEnabled = true
                    }
                    findViewById<GifImageView>(R.id.givHuazaiTips).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tvTips).visibility = View.INVISIBLE
                    startOralEval()
                }
            }
        })
    }

    /**
     * 初始化数据，获取课文段落列表
     */
    private fun initData() {
        //设置当前选中的模块
        DataBusUtils.module = "课文"
        //这里暂且写死选中第一个Item
        DataBusUtils.itemIndex = 0
        //从数据总线中获取新课解析数据
        DataBusUtils.getCourseData(applicationContext)?.let {
            sections = it.sections
        }
    }

    /**
     * 解析每段课文的字词，生成拼音、汉字列表，并将要评测的文本放到sectionString 里面
     */
    private fun parseSections() {
        // The lists are not cleared first, so calling this method a second time would duplicate
        // every word.
        val sb = StringBuilder()
        sections.forEach {
            val words = it.sentences.words
            // Sections whose words list is null or empty contribute nothing. A null name becomes
            // an empty string in both chineseList and the text, so the lists stay aligned with
            // pinYinList.
            if (words?.isNotEmpty() == true) {
                words.forEach { base ->
                    pinYinList.add(base.phonetic)
                    chineseList.add(base.name ?: "")
                    sb.append(base.name ?: "")
                }
            }
        }
        println("chineseList:$chineseList")
        sectionString = sb.toString()
    }

    /**
     * 更新听说 and 读写记录
     */
    private fun updateListenAndReadRecord() {
        // Runs on the main thread: the loading indicator covers the record update, and then the
        // activity closes.
        coroutineScope.launch {
            showLoading()
            val instance = SPUtils.getInstance(applicationContext)
            val openId = instance.getString("openId")
            // Missing keys default to "1"; toInt throws if the stored value is not a number.
            val superOrder = instance.getString("superOrder", "1").toInt()
            val order = instance.getString("order", "1").toInt()
            DataBusUtils.updateLearnRecord(openId, null, superOrder, order, "课文", 0, null, null)
            hideLoading()
            finish()
        }
    }


    private fun startOralEval() {
        // A click acts as a toggle. It starts a session when none exists; otherwise it stops the
        // running one, whose result then arrives in onStop.
        if (evalSession == null) {
            Log.d(TAG, sectionString)
            // Without any words there is nothing to evaluate, so no session is opened.
            if (TextUtils.isEmpty(sectionString)) {
                showToast("空文本（Empty Text!）")
                return
            }
            //获取评测参数
            val cfg = OralEvalUtils.getCfg(sectionString)
            //开始评测
            evalSession = OralEvalSDKFactory.start(this, cfg, this)
            findViewById<GifImageView>(R.id.givRecord).visibility = View.VISIBLE
        } else {
            //如果正在评测中 结束评测
            evalSession?.stop()
            Log.d(TAG, "stop")
        }
    }

    override fun onStart(iOralEvalSDK: IOralEvalSDK, audioId: Int) {
        Log.d(TAG, "onStart(), audioId=$audioId")
        // View changes from SDK callbacks are posted to the main thread with runOnUiThread.
        runOnUiThread { findViewById<GifImageView>(R.id.givRecord).setImageResource(R.drawable.record_selected) }

    }

    override fun onCancel() {
        Log.i(TAG, "onCancel()")
        runOnUiThread {
            // Clearing the session lets the next click start a new evaluation.
            evalSession = null
            findViewById<GifImageView>(R.id.givRecord).setImageResource(R.drawable.record_normal)
        }

    }

    override fun onError(
        iOralEvalSDK: IOralEvalSDK,
        error: SDKError,
        ofError: IOralEvalSDK.OfflineSDKError
    ) {
        Log.d(TAG, "Error:$error\n. offline error:$ofError")
        runOnUiThread {
            evalSession = null
            findViewById<GifImageView>(R.id.givRecord).setImageResource(R.drawable.record_normal)
        }

    }

    override fun onStop(
        iOralEvalSDK: IOralEvalSDK,
        resultJson: String,
        offline: Boolean,
        url: String,
        reason: IOralEvalSDK.EndReason
    ) {
        runOnUiThread {
            evalSession = null
            findViewById<GifImageView>(R.id.givRecord).apply {
                // The button is hidden and disabled once a reading has been evaluated.
                visibility = View.INVISIBLE
                isEnabled = false
            }
            // resultJson is mapped to EvalResult with Gson. It is passed on as a Parcelable
            // together with the evaluated text and the audio url.
            val result = Gson().fromJson<EvalResult>(resultJson, EvalResult::class.java)
            val intent = Intent(this, EvalDetailActivity::class.java)
            val bundle = Bundle().apply {
                putParcelable("result", result)
                putString("evalText", sectionString)
                putString("evalUrl", url)
            }
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onAudioData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {

    }

    override fun onStartOralEval() {
        Log.d(TAG, "StartOralEval")
    }

    override fun onOpusData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {
    }

    override fun onAsyncResult(who: IOralEvalSDK, url: String) {
        Log.d(TAG, "onAsyncResult url:$url")
    }

    override fun onVolume(who: IOralEvalSDK, value: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the view's animation, the TTS engine, the player, the animator and any running
        // evaluation session.
        findViewById<PinYinTextView>(R.id.pinYinTvOrvalContent).cancelAnimation()
        TtsAndAsrPresenter.instance.releaseTtsEngine()
        mediaPlayer.release()
        valueAnimator?.cancel()
        evalSession?.cancel()
    }


}
