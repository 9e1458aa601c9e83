/*
 * Plays one sentence aloud with a pinyin highlight animation, then prompts the learner, records an
 * oral evaluation and opens a detail screen with the parsed result. onCreate order matters:
 * initEngine sets the TTS engine that initView uses, and initData loads the sentences that
 * initView indexes with DataBusUtils.itemIndex. TTS listeners chain the steps, each firing on
 * event 2201: the sentence leads to the prompt, and the prompt leads to recording. evalSession
 * marks whether a recording is running, and every SDK callback that ends a session clears it on
 * the UI thread.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.google.gson.Gson
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.EvalResult
import com.garmelio.learnchinese.entities.OneSentence
import com.garmelio.learnchinese.altemex.OralEvalUtils
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.views.PinYinTextView
import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory
import com.altemex.edu.oraleval.sdk.sep15.SDKError
import com.altemex.sdk.tts.AltemexTtsEngine
import com.altemex.sdk.tts.impl.ITtsEventListener
import kotlinx.android.synthetic.main.activity_eval.*

class SentenceEvalActivity:BaseActivity(), IOralEvalSDK.ICallback {

    private var sentences: List<OneSentence> = emptyList()
    private var currentSentenceIndex = 0
    // Filled together with pinYinList in parseSentence, one entry per word, so both lists stay the
    // same length and aligned by index.
    private var chineseList : ArrayList<String> = ArrayList()
    private var pinYinList: ArrayList<String> = ArrayList()
    private var evalSession: IOralEvalSDK? = null
    private var sentenceString: String = ""
    // Assigned in initEngine, so any use before onCreate has called initEngine throws.
    private lateinit var altemexTtsEngine: AltemexTtsEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEngine()
        initData()
        initView()
    }

    private fun initEngine() {
        TtsAndAsrPresenter.getInstance().init(applicationContext)
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun initView() {

        toolbar.setCenterTitle("句子(Sentence)")

        // Stays disabled until the spoken prompt finishes in inviteChildSpeak.
        givRecord.isEnabled = false

        currentSentenceIndex = DataBusUtils.itemIndex

        // sentenceString, pinYinList and chineseList start empty and are filled in parseSentence,
        // so a sentence without words shows and speaks nothing.
        if (sentences.isNotEmpty()) {
            parseSentence(currentSentenceIndex)
            altemexTtsEngine.playTts(sentenceString)
            // The listener is set right after playback starts, and on event 2201 it hands over to
            // inviteChildSpeak.
            altemexTtsEngine.setListener(object : ITtsEventListener {
                override fun onEvent(event: Int) {
                    if (event == 2201) {
                        inviteChildSpeak()
                    }
                }

                override fun onError(error: Int) {

                }

            })

            // The two lists are aligned per word, and the animation highlights each word in yellow
            // for 270 ms.
            pinYinTvOrvalContent.setPinYinAndChineseList(pinYinList,chineseList)
                    .setEveryWordDuration(270)
                    .setChangeColor(Color.YELLOW)
                    .startAnimation(object : PinYinTextView.IPlayListener {
                        override fun onPlayEnd() {}
                    })
        }

        // A tap toggles recording: it starts a session when idle and stops the running one
        // otherwise.
        givRecord.setOnClickListener {
            startOralEval()
        }

    }

    // Cancels any playback, shows the tips, then replaces the listener. When the prompt ends, the
    // button is enabled, the tips are hidden and recording starts without a tap.
    private fun inviteChildSpeak() {
        altemexTtsEngine.cancelTts()
        givHuazaiTips.visibility = View.VISIBLE
        tvTips.visibility = View.VISIBLE
        altemexTtsEngine.playTts(getString(R.string.invite_child_speak))
        altemexTtsEngine.setListener(object : ITtsEventListener {
            override fun onEvent(event: Int) {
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
        val courseData = DataBusUtils.getCourseData(applicationContext)
        if (courseData != null) {
            sentences = courseData.sentences!!
        }
    }

    // An out-of-range index leaves all state empty, and startOralEval then refuses to run with a
    // toast.
    private fun parseSentence(sentenceIndex: Int) {
        if (sentenceIndex in sentences.indices) {
            val words = sentences[sentenceIndex].base.words
            // A sentence with null or empty words leaves the lists and sentenceString empty.
            if (words != null && words.isNotEmpty()) {
                pinYinList = ArrayList()
                chineseList = ArrayList()
                val sb = StringBuilder()
                for (word in words) {
                    pinYinList.add(word.phonetic)
                    // A null name becomes an empty string so chineseList still gets one entry per
                    // word, while the phonetic is added unchanged.
                    val name = word.name ?: ""
                    chineseList.add(name)
                    sb.append(name)
                }
                sentenceString = sb.toString()
            }

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_eval
    }

    private fun startOralEval() {
        // evalSession doubles as the session state: null means idle, so a tap starts evaluation,
        // otherwise the tap stops the running one.
        if (evalSession == null) {
            Log.d(TAG, sentenceString)
            if (TextUtils.isEmpty(sentenceString)) {
                showToast("空文本（Empty Text!）")
                return
            }
            val cfg = OralEvalUtils.getCfg(sentenceString)
            // The activity is passed both as the context and as the callback that receives the
            // session events below.
            evalSession = OralEvalSDKFactory.start(this, cfg, this)
            givRecord.visibility=View.VISIBLE
        } else {
            // evalSession stays set after stop until onStop, onCancel or onError clears it, so
            // further taps call stop again.
            evalSession?.stop()
            Log.d(TAG, "stop")
        }

    }

    override fun onStart(iOralEvalSDK: IOralEvalSDK, audioId: Int) {
        Log.d(TAG, "onStart(), audioId=$audioId")
        runOnUiThread {
            // The icon changes on the UI thread because SDK callbacks may arrive on another
            // thread.
            givRecord.setImageResource(R.drawable.record_selected)
        }
    }

    override fun onOpusData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {

    }

    override fun onAudioData(iOralEvalSDK: IOralEvalSDK, bytes: ByteArray, offset: Int, len: Int) {

    }

    override fun onCancel() {
        Log.i(TAG, "onCancel()")
        runOnUiThread {
            // Callbacks may arrive off the main thread; evalSession is cleared on the UI thread so
            // the next tap can start a new session.
            evalSession = null
            givRecord.setImageResource(R.drawable.record_normal)
        }
    }

    override fun onError(iOralEvalSDK: IOralEvalSDK, sdkError: SDKError, offlineSdkError: IOralEvalSDK.OfflineSDKError) {
        Log.d(TAG, "Error:$sdkError\n. offline error:$offlineSdkError")
        runOnUiThread {
            evalSession = null
            // After an error the button returns to its idle icon and stays enabled, so a new tap
            // can retry.
            givRecord.setImageResource(R.drawable.record_normal)
        }
    }

    // The session is cleared and the button is hidden and disabled before the result screen opens.
    override fun onStop(iOralEvalSDK: IOralEvalSDK, resultJson: String, offline: Boolean, url: String, endReason: IOralEvalSDK.EndReason) {
        runOnUiThread {
            evalSession = null
            givRecord.visibility=View.INVISIBLE
            givRecord.isEnabled=false
            // Gson maps the result JSON onto EvalResult, which must be Parcelable to go into the
            // bundle.
            val result = Gson().fromJson(resultJson, EvalResult::class.java)
            val intent = Intent(this@SentenceEvalActivity, EvalDetailActivity::class.java)
            val bundle = Bundle()
            // The result, the evaluated text and the audio URL travel under the keys "result",
            // "evalText" and "evalUrl".
            bundle.putParcelable("result", result)
            bundle.putString("evalText", sentenceString)
            bundle.putString("evalUrl", url)
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun onStartOralEval() {
        Log.d(TAG, "StartOralEval")
    }

    override fun onAsyncResult(who: IOralEvalSDK, url: String) {
        Log.d(TAG, "onAsyncResult url:" + url)
    }

    override fun onVolume(who: IOralEvalSDK, value: Int) {

    }

    override fun onDestroy() {
        super.onDestroy()

        // Teardown stops the word animation, releases the shared TTS engine and cancels any
        // session still recording.
        pinYinTvOrvalContent.cancelAnimation()
        TtsAndAsrPresenter.getInstance().releaseTtsEngine()
        evalSession?.cancel()
    }


    companion object {
        private const val TAG = "SentenceEvalActivity"
    }
}
