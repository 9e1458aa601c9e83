/*
 * Loads one lesson's course data and learn record for the stored superOrder/order pair, shows the
 * lesson title in the toolbar, then lets the user open one of four study modules by tapping an
 * image or by speaking. On each resume it either plays a two-part audio introduction once, guarded
 * by a stored flag, and starts online speech recognition when the second clip ends, or it starts
 * recognition straight away. Recognized text is matched against patterns from Constants: a back
 * phrase closes the screen, and a module phrase navigates. Audio and recognition are cancelled
 * before every navigation and on pause.
 */
package com.garmelio.learnchinese.activities

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.entities.Course
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.Constants
import com.garmelio.learnchinese.utils.DataBusUtils
import com.garmelio.learnchinese.utils.JumpToStudyModulesUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.constant.AsrConstants
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.tts.AltemexTtsEngine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

import pl.droidsonroids.gif.GifImageView

class LessonActivity : BaseActivity(), View.OnClickListener, IAsrResultListener {

    /**
     * Read from preferences in init and used to pick the Chinese or the English audio clips.
     */
    var isCH = true
    private var mediaPlayer: MediaPlayer? = null
    private var isFirst = true
    /**
     * Set in init, which runs from onCreate, so it is ready before onResume reads the first-lesson
     * flag.
     */
    private lateinit var spUtils: SPUtils
    /**
     * Both orders stay as strings for the course-data lookup and are parsed with toInt only for
     * the learn-record call, so a stored value that is not a number throws NumberFormatException
     * inside the loading coroutine.
     */
    private lateinit var superOrder:String
    private lateinit var order:String
    /**
     * Parent of every coroutine launched in scope, and cancelled in onDestroy, so a load still
     * running stops with the activity; the Main dispatcher lets those coroutines touch views.
     */
    private val dataJob = Job()
    private val scope = CoroutineScope(Dispatchers.Main+dataJob)
    private lateinit var courseData: Course
    private lateinit var courseName:String
    private lateinit var altemexAsrEngine: AltemexAsrEngine
    private lateinit var altemexTtsEngine: AltemexTtsEngine


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initEngine()
        init()
    }

    /**
     * The !! turns a missing engine from the presenter into an immediate crash here rather than a
     * failure on later calls.
     */
    private fun initEngine() {
        TtsAndAsrPresenter.getInstance().init(applicationContext)
        altemexAsrEngine = TtsAndAsrPresenter.getInstance().altemexAsrEngine!!
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        altemexAsrEngine.setListener(this)
    }

    override fun onSessionId(sessionId: String?) {
    }

    /**
     * Inside the coroutine, courses are fetched before the learn record and both before
     * getCourseData, whose !! throws if no course exists for the pair. The title joins the two
     * locale titles, so "第一课" and "Lesson 1" give "第一课(Lesson 1)". Click listeners are attached
     * only after loading, so taps during loading do nothing.
     */
    private fun init() {
        spUtils = SPUtils.getInstance(applicationContext)
        isCH = spUtils.getBoolean("isCH")
        val openId = spUtils.getString("openId")
        superOrder = spUtils.getString("superOrder","1")
        order = spUtils.getString("order","1")
        scope.launch {
            val givRecord = findViewById<GifImageView>(R.id.givRecord)
            givRecord.visibility = View.INVISIBLE
            showLoading()
            DataBusUtils.getCoursesDataFromNet(superOrder,order)
            DataBusUtils.getLearnRecordFromNet(openId,superOrder.toInt(),order.toInt())
            courseData = DataBusUtils.getCourseData(superOrder,order)!!
            courseName = courseData.localeTitle+"("+courseData.localeTitleEnglish+")"
            toolbar.setCenterTitle(courseName)
            findViewById<GifImageView>(R.id.givRecord).visibility = View.VISIBLE
            hideLoading()
            initClickListener()
        }
    }

    private fun initClickListener() {
        findViewById<ImageView>(R.id.ivCharacterAndWord).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivListenAndRead).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDialogue).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDevelopment).setOnClickListener(this)
    }

    override fun getLayoutId() = R.layout.activity_lesson

    override fun onClick(v: View?) {
        when(v?.id){
            com.garmelio.mlearnchinese.R.id.ivCharacterAndWord -> {
                jumpToCharacterAndWord()
            }
            com.garmelio.mlearnchinese.R.id.ivListenAndRead -> {
                jumpToListenAndRead()
            }
            com.garmelio.mlearnchinese.R.id.ivDialogue -> {
                jumpToDialogue()
            }
            R.id.ivDevelopment -> {
                jumpToDevelopment()
            }
        }
    }

    /**
     * 跳转到字词界面
     */
    private fun jumpToCharacterAndWord(){
        // Every jump helper first cancels the player and the recognizer so no late result fires a
        // second navigation, then swaps the recording animation for the chosen module's label.
        cancelAsr()
        showUserReply("字词(Character&Word)")
        JumpToStudyModulesUtils.jumpToCharacterAndWord(this)
    }

    /**
     * 跳转到对话界面
     */
    private fun jumpToDialogue(){
        cancelAsr()
        showUserReply("对话(Dialogue)")
        JumpToStudyModulesUtils.jumpToDialogue(this)
    }
    /**
     * 跳转到拓展界面
     */
    private fun jumpToDevelopment(){
        cancelAsr()
        showUserReply("拓展(Development)")
        JumpToStudyModulesUtils.jumpToDevelopment(this)
    }
    /**
     * 跳转到听读界面
     */
    private fun jumpToListenAndRead(){
        cancelAsr()
        showUserReply("听读(Listen&Read)")
        JumpToStudyModulesUtils.jumpToListenAndRead(this)
    }
    override fun onResume() {
        super.onResume()
        // The flag is written false as soon as the introduction begins, so every later resume goes
        // straight to recognition, even if the introduction was cut off.
        isFirst = spUtils.getBoolean("isFirstLesson")
        if(isFirst){
            introduceAndChoiceModule()//进行项目介绍
            spUtils.putBoolean("isFirstLesson",false)
        }
        else
            startAsr()
        Log.d(TAG,"OnResume")
    }

    private fun introduceAndChoiceModule() {
        // The old player is released before the reference is replaced, so an earlier clip stops
        // instead of overlapping.
        mediaPlayer?.release()
        if(isCH)
            mediaPlayer = MediaPlayer.create(this, R.raw.introduce_process_cn)
        else
            mediaPlayer = MediaPlayer.create(this, R.raw.introduce_process_en)
        // After the introduction, prompt the user to choose a module, then listen
        mediaPlayer?.setOnCompletionListener {
            mediaPlayer?.release()
            if(isCH)
                mediaPlayer = MediaPlayer.create(this, R.raw.choice_module_cn)
            else
                mediaPlayer = MediaPlayer.create(this, R.raw.choice_module_en)
            mediaPlayer?.setOnCompletionListener {
                startAsr()
            }
            mediaPlayer?.start()
        }
        mediaPlayer?.start()
    }

    override fun onPause() {
        super.onPause()
        // Stopping audio and recognition here keeps the microphone from staying open while another
        // screen is in front, and the shared engine lets go of this screen. onResume starts it
        // again, and startAsr sets the listener back.
        cancelAsr()
        altemexAsrEngine.setListener(null)
    }

    /**
     * Cancelling dataJob stops any load still running, and the player is released because it is
     * recreated only inside introduceAndChoiceModule.
     */
    override fun onDestroy() {
        super.onDestroy()
        dataJob.cancel()
        mediaPlayer?.release()
    }
    /**
     * Calling cancelAsr first ends any earlier session and playing clip before a new one starts.
     * The listener is set again because onPause cleared it.
     */
    fun startAsr(){
        cancelAsr()
        showRecord()
        altemexAsrEngine.setListener(this)
        altemexAsrEngine.setOption(AsrOption.ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        altemexAsrEngine.startAsr(false)
    }

    private fun cancelAsr(){
        // reset returns the player to its idle state without freeing it; introduceAndChoiceModule
        // releases it before making a new one.
        mediaPlayer?.reset()
        altemexAsrEngine.cancel()
    }
    /**
     * showRecord and showUserReply flip between the recording animation and the reply text, so
     * only one is visible at a time.
     */
    private fun showRecord(){
        findViewById<GifImageView>(R.id.givRecord).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvUserReply).visibility = View.INVISIBLE
    }

    private fun showUserReply(reply:String){
        findViewById<TextView>(R.id.tvUserReply).text = reply
        findViewById<GifImageView>(R.id.givRecord).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tvUserReply).visibility = View.VISIBLE
    }
    /**
     * Events other than 3202 are only logged. The back pattern is tested first, so a phrase that
     * also names a module closes the screen. Module patterns are then tried in a fixed order, and
     * the first match wins. Text that matches nothing starts no new session. Malformed JSON or a
     * missing recognize key is caught and printed.
     */
    override fun onResult(event: Int, result: String) {
        Log.d(TAG,"onResult:"+result)
        // 3202: recognition result event
        if(event == 3202){
            try {
                val jsonObject = JSONObject(result)
                val heard = jsonObject.getString(AsrConstants.KEY_ASR_RECOGNIZE)
                //判断用户是否是要返回
                val backMatch = Constants.patternBack.find(heard,0)
                println("backMatch:$backMatch")
                println("")
                if (backMatch!=null){
                    showUserReply(backMatch.value)
                    finish()
                }
                else if(Constants.patternCharacterWord.containsMatchIn(heard)){
                    jumpToCharacterAndWord()
                }
                else if(Constants.patternListenRead.containsMatchIn(heard)){
                    jumpToListenAndRead()
                }
                else if(Constants.patternDialogue.containsMatchIn(heard)){
                    jumpToDialogue()
                }
                else if(Constants.patternDevelopment.containsMatchIn(heard)){
                    jumpToDevelopment()
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Events are only logged and never change the screen's state.
     */
    override fun onEvent(event: Int) {
        Log.d(TAG,"onEvent:"+event)
    }

    /**
     * Errors are only logged; recognition is not restarted, so listening resumes only on the next
     * onResume.
     */
    override fun onError(error: Int) {
        Log.d(TAG,"onError:"+error)
    }
    companion object{
        const val TAG = "LessonActivity"
    }
}
