/*
 * Shows one paragraph of a course as pinyin over Chinese text, plays its recorded voice while
 * highlighting each syllable in step with playback, then has a spoken prompt invite the learner to
 * read it aloud and records that reading for oral evaluation. Startup runs in a fixed order: the
 * TTS engine is set up first, then the sections and chosen index are loaded, then the view is
 * built. After the prompt, control passes to the evaluation SDK, whose callbacks set and clear the
 * shared session field and finally open a detail screen with the parsed result.
 */
package com.garmelio.learnchinese.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import com.google.gson.Gson
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.EvalResult
import com.garmelio.learnchinese.entities.OneSection
import com.garmelio.learnchinese.entities.WordBase
import com.garmelio.learnchinese.altemex.OralEvalUtils
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.DataBusUtils
import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory
import com.altemex.edu.oraleval.sdk.sep15.SDKError
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.ITtsEventListener
import kotlinx.android.synthetic.main.activity_eval.*

class SectionEvalActivity: BaseActivity(), IOralEvalSDK.ICallback {
    // Replaced by the course's sections when course data exists; if it stays empty, nothing is
    // played and no prompt is spoken.
    private var sections: List<OneSection> = emptyList()
    // Index into sections taken from DataBusUtils; it picks which section is shown, played and
    // evaluated.
    private var sectionIndex: Int = 0
    private val mediaPlayer = MediaPlayer()
    private var valueAnimator: ValueAnimator ?= null
    // pinYinList and chineseList are filled in parallel, one entry per word, so equal positions
    // describe the same word.
    private var pinYinList: ArrayList<String> = ArrayList()
    private var chineseList: ArrayList<String> = ArrayList()
    // Concatenated Chinese of the section; this is the text sent for evaluation and passed on to
    // the detail screen.
    private var sectionString: String = ""
    // Non-null while an evaluation is running, so the record button's click stops it instead of
    // starting a second one; each SDK end callback resets it to null.
    private var evalSession: IOralEvalSDK? = null
    private lateinit var altemexTtsEngine: AltemexTtsEngine

    // initEngine must run before initView because the invitation path uses the TTS engine, and
    // initData before initView because the view reads sections.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEngine()
        initData()
        initView()
    }

    override fun getLayoutId() = R.layout.activity_eval

    private fun initEngine() {
        TtsAndAsrPresenter.getInstance().init(applicationContext)
        // Throws if the presenter has no engine after init.
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun initView() {
        toolbar.setCenterTitle("段落(Paragraph)")
        // Stays disabled until the spoken invitation finishes.
        givRecord.isEnabled = false
        if (sections.isNotEmpty()) {
            parseSection(sectionIndex)
            pinYinTvOrvalContent.setPinYinAndChineseList(pinYinList, chineseList).setChangeColor(Color.YELLOW)
            // If setting the voice source throws, the playback step is skipped and the learner is
            // invited to speak at once.
            try {
                mediaPlayer.setDataSource(sections[sectionIndex].voiceUrl)
                mediaPlayer.prepareAsync()
                // The animator is built here because the player's duration is only known once it
                // is prepared.
                mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener{
                    override fun onPrepared(mp: MediaPlayer?) {
                        initAnimation()
                        mediaPlayer.start()
                        println("Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT)
                        valueAnimator?.start()
                    }
                })
                mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
                    override fun onCompletion(mp: MediaPlayer?) {
                        inviteChildSpeak()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                inviteChildSpeak()
            }
        }

        givRecord.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                startOralEval();
            }
        })
    }

    // Highlight progress comes from the player's current position, not from the animator's value;
    // the animator only drives update ticks over the clip's duration.
    private fun initAnimation() {
        val duration = mediaPlayer.duration
        valueAnimator = ValueAnimator.ofFloat((duration / 100).toFloat())
        valueAnimator?.duration = duration.toLong()
        valueAnimator?.interpolator = LinearInterpolator()
        valueAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator?) {
                // Example: a 10000 ms clip at position 2500 ms with 20 syllables gives 2500 /
                // 10000 * 20 = 5.0, so syllable 5 is highlighted.
                val index: Float = (mediaPlayer.currentPosition).toFloat() / duration * pinYinList.size
                Log.d(TAG, "index:$index")
                pinYinTvOrvalContent.setCurrentColorTextIndex(index.toInt())
            }
        })
        valueAnimator?.addListener(object : Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                // Using the list size as the index moves the highlight past the last syllable once
                // the animation ends.
                pinYinTvOrvalContent.setCurrentColorTextIndex(pinYinList.size)
                pinYinTvOrvalContent.setPlayingState(false)
            }

            override fun onAnimationCancel(animation: Animator?) {
                pinYinTvOrvalContent.setPlayingState(false)
            }

            override fun onAnimationStart(animation: Animator?) {
                pinYinTvOrvalContent.setPlayingState(true)
            }
        })
    }

    // Any running speech is cancelled before the prompt, so it is not played over earlier audio.
    private fun inviteChildSpeak() {
        altemexTtsEngine.cancelTts()
        givHuazaiTips.visibility = View.VISIBLE
        tvTips.visibility = View.VISIBLE
        altemexTtsEngine.playTts(getString(R.string.invite_child_speak))
        altemexTtsEngine.setListener(object : ITtsEventListener{
            override fun onEvent(event: Int) {
                // Only this event reveals and enables the record button and starts evaluation
                // without a tap; every other event and every error is ignored.
                if (event == 2201) {
                    givRecord.visibility = View.VISIBLE
                    givRecord.isEnabled = true
                    givHuazaiTips.visibility = View.INVISIBLE
                    tvTips.visibility = View.INVISIBLE
                    startOralEval()
                }
            }

            override fun onError(error: Int) {

            }
        })
    }

    private fun initData() {
        val course = DataBusUtils.getCourseData(applicationContext)
        if (course != null) {
            sections = course.sections
        }
        sectionIndex = DataBusUtils.itemIndex
    }

    // If the section has no words, the lists and sectionString keep their earlier values, which
    // start empty.
    private fun parseSection(index: Int) {
        println("sections.indices.step:" + sections.indices)
        // Takes the words of the chosen section, the one whose voice is played.
        val words: List<WordBase>? = sections[index].sentences.words
        if (words != null && !words.isEmpty()) {
            pinYinList = ArrayList()
            chineseList = ArrayList()
            val stringBuild: StringBuilder = StringBuilder()
            for (wordBase in words) {
                pinYinList.add(wordBase.phonetic)
                // A null name becomes an empty string so both lists stay the same length.
                val chinese = wordBase.name ?: ""
                chineseList.add(chinese)
                stringBuild.append(chinese)
            }
            sectionString = stringBuild.toString()
        }
    }

    // Acts as a toggle: with no session it starts one, otherwise it asks the running session to
    // stop, and the result then arrives in onStop.
    private fun startOralEval() {
        if (evalSession == null) {
            //开始评测
            Log.d(TAG, sectionString)
            // sectionString stays empty when the chosen section has no words.
            if (TextUtils.isEmpty(sectionString)) {
                showToast("空文本（Empty Text!）")
                return
            }
            val cfg = OralEvalUtils.getCfg(sectionString)
            // The activity is the callback, so the overrides below receive this session's events.
            evalSession = OralEvalSDKFactory.start(this, cfg, this)
            givRecord.visibility = View.VISIBLE
        } else {
            //停止评测
            evalSession?.stop()
            Log.d(TAG, "stop")
        }
    }

    override fun onVolume(who: IOralEvalSDK, value: Int) {

    }

    // Button image changes are posted with runOnUiThread rather than made directly in the
    // callback.
    override fun onStart(iOralEvalSDK: IOralEvalSDK, audioId: Int) {
        Log.d(TAG, "onStart(), audioId=$audioId")
        runOnUiThread(object : Runnable{
            override fun run() {
                givRecord.setImageResource(R.drawable.record_selected)
            }
        })
    }

    // Clearing the session lets the next click start a fresh evaluation.
    override fun onCancel() {
        Log.i(TAG, "onCancel()")
        runOnUiThread(object : Runnable{
            override fun run() {
                evalSession = null
                givRecord.setImageResource(R.drawable.record_normal)
            }
        })
    }

    override fun onOpusData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {
    }

    override fun onAudioData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {
    }

    override fun onError(iOralEvalSDK: IOralEvalSDK, error: SDKError, ofError: IOralEvalSDK.OfflineSDKError) {
        Log.d(TAG, "Error:$error\n. offline error:$ofError")
        runOnUiThread(object : Runnable{
            override fun run() {
                evalSession = null
                givRecord.setImageResource(R.drawable.record_normal)
            }
        })
    }

    // The record button is hidden and disabled so no new evaluation starts, then the result JSON
    // is parsed with Gson into EvalResult and sent with the evaluated text and URL to
    // EvalDetailActivity.
    override fun onStop(iOralEvalSDK: IOralEvalSDK, resultJson: String, offline: Boolean, url: String, reason: IOralEvalSDK.EndReason) {
        runOnUiThread(object : Runnable {
            override fun run() {
                evalSession = null
                givRecord.visibility = View.INVISIBLE
                givRecord.isEnabled = false
                val result: EvalResult = Gson().fromJson(resultJson, EvalResult::class.java)
                val intent = Intent(this@SectionEvalActivity, EvalDetailActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("result", result)
                bundle.putString("evalText", sectionString)
                bundle.putString("evalUrl", url)
                intent.putExtras(bundle)
                startActivity(intent)
            }

        })
    }

    override fun onStartOralEval() {
        Log.d(TAG, "StartOralEval")
    }

    override fun onAsyncResult(who: IOralEvalSDK, url: String) {
        Log.d(TAG, "onAsyncResult url:$url")
    }

    // Stops the highlight animation, releases the TTS engine and the player, and cancels any
    // animator or evaluation still running.
    override fun onDestroy() {
        super.onDestroy()
        pinYinTvOrvalContent.cancelAnimation()
        TtsAndAsrPresenter.getInstance().releaseTtsEngine()
        mediaPlayer.release()
        valueAnimator?.cancel()
        evalSession?.cancel()
    }

    companion object {
        private const val TAG = "SectionEvalActivity"
    }
}
