/*
 * Shows a book's lessons in a horizontally scrolling list and lets the user open one by tapping it
 * or by saying its number. On every resume, the activity either plays a spoken prompt once and
 * then starts listening, or starts listening at once. The recognizer's results come back through
 * the listener callbacks. A match for the back pattern closes the screen. A number within the
 * lesson count stores the choice in preferences and opens LessonActivity. A number outside that
 * range is answered by speech and listening restarts. Every start of listening first cancels any
 * running session and prompt, and leaving the screen cancels them too.
 */
package com.garmelio.learnchinese.activities

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garmelio.learnchinese.R
import com.garmelio.learnchinese.adapters.CourseAdapter
import com.garmelio.learnchinese.adapters.ItemClickListener
import com.garmelio.learnchinese.entities.SimpleCourse
import com.garmelio.learnchinese.altemex.TtsAndAsrPresenter
import com.garmelio.learnchinese.utils.Constants
import com.garmelio.learnchinese.utils.ParseStringToNumberUtils
import com.garmelio.learnchinese.utils.SPUtils
import com.altemex.sdk.asr.AsrOption
import com.altemex.sdk.asr.constant.AsrConstants
import com.altemex.sdk.asr.AltemexAsrEngine
import com.altemex.sdk.asr.impl.IAsrResultListener
import com.altemex.sdk.asr.param.AltemexAsrMode
import com.altemex.sdk.tts.AltemexTtsEngine
import kotlin.math.abs
import org.json.JSONObject
import pl.droidsonroids.gif.GifImageView

/**
 * Registered as the recognizer's listener in initEngine and again at each startAsr, so recognition
 * callbacks arrive here.
 */
class CourseActivity : BaseActivity(), IAsrResultListener {

    private lateinit var spUtils: SPUtils
    private lateinit var simpleCourseData: ArrayList<SimpleCourse>
    private lateinit var altemexAsrEngine: AltemexAsrEngine
    private lateinit var altemexTtsEngine: AltemexTtsEngine

    private lateinit var bookName: String
    private var mediaPlayer: MediaPlayer? = null
    private var superOrder = "1"
    /**
     * Loaded from the "isFirstCourse" preference on each resume; after the prompt plays it is
     * stored as false, so later resumes skip the prompt.
     */
    private var isFirst = true
    private var isCH = true

    /**
     * Set in initData from the display width: the minimum is 30% and the maximum is the width
     * minus two minimums. For example, 1080 px gives 324 and 432.
     */
    private var mScreenWidth = 0
    private var mMinWidth = 0
    private var mMaxWidth = 0
    private val minScale = 1.0f
    private val maxScale = 1.15f

    companion object {
        private const val TAG = "CourseActivity"
    }

    private val mClickListener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int) {
            // Adapter positions start at 0, lesson orders start at 1.
            jumpToLesson(position + 1)
        }
    }
    private val mOnScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only the children currently attached are resized, and this runs again on every
                // scroll step.
                val childCount: Int = recyclerView.childCount
                for (i in 0 until childCount) {
                    val child: View = recyclerView.getChildAt(i)
                    val layoutParams = child.layoutParams as RecyclerView.LayoutParams
                    val leftGap: Int = child.left
                    val rightGap: Int = mScreenWidth - child.right

                    // Ratio of the smaller side gap to the larger: 1 when the item is centred, 0
                    // once it pokes past either edge. For example, gaps of 100 and 300 give 0.33.
                    val centredness =
                        if (leftGap < 0 || rightGap < 0) {
                            0f
                        } else {
                            leftGap.coerceAtMost(rightGap) / leftGap.coerceAtLeast(rightGap).toFloat()
                        }
                    // The scale runs from 1.0 to 1.15 across a centredness of 0 to 1. For example,
                    // a centredness of 0.5 gives 1.075.
                    val scale = minScale + abs(centredness) * (maxScale - minScale)
                    // Width grows with the same factor. With a 1080 px screen and a centredness of
                    // 0.5 it is 324 + 0.5 × 108 = 378.
                    layoutParams.width = (mMinWidth + abs(centredness) * (mMaxWidth - mMinWidth)).toInt()
                    child.layoutParams = layoutParams
                    child.scaleX = scale
                    child.scaleY = scale
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initData must run before initView, which reads bookName and simpleCourseData.
        initEngine()
        initData()
        initView()
    }

    private fun initEngine() {

        TtsAndAsrPresenter.getInstance().init(applicationContext)
        // The !! throws if the presenter did not create the engines during init.
        altemexAsrEngine = TtsAndAsrPresenter.getInstance().altemexAsrEngine!!
        altemexTtsEngine = TtsAndAsrPresenter.getInstance().altemexTtsEngine!!
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        altemexAsrEngine.setListener(this)

    }


    private fun initView() {
        toolbar.setCenterTitle(bookName)

        val rvLessons = findViewById<RecyclerView>(R.id.rvLessons)
        rvLessons.adapter = CourseAdapter(simpleCourseData, mClickListener)
        rvLessons.addOnScrollListener(mOnScrollListener)
    }

    private fun initData() {
        mScreenWidth = resources.displayMetrics.widthPixels
        mMinWidth = (mScreenWidth * 0.3f).toInt()
        mMaxWidth = mScreenWidth - 2 * mMinWidth
        // The activity requires extras; a missing lesson list becomes empty, so every spoken
        // number then falls out of range.
        val intentData = intent.extras!!
        simpleCourseData =
            intentData.getParcelableArrayList<SimpleCourse>("simpleCourse") ?: ArrayList()
        bookName = intentData.getString("bookName", "第一册(book 1)")
        superOrder = intentData.getString("superOrder", "1")
        spUtils = SPUtils.getInstance(applicationContext)
        isCH = spUtils.getBoolean("isCH")
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_course
    }

    override fun onResume() {
        super.onResume()
        // The first visit plays the prompt; listening begins only once it finishes.
        isFirst = spUtils.getBoolean("isFirstCourse")
        if (isFirst) {
            choiceCourse()
            spUtils.putBoolean("isFirstCourse", false)
        } else {
            startAsr()
        }
        Log.d(TAG, "OnResume")
    }

    private fun choiceCourse() {

        mediaPlayer = if (isCH) {
            MediaPlayer.create(this, R.raw.choice_course_cn)
        } else {
            MediaPlayer.create(this, R.raw.choice_course_en)
        }
        // Listening starts only after the prompt audio completes, so the prompt is not picked up
        // as user speech.
        mediaPlayer?.setOnCompletionListener { startAsr() }
        mediaPlayer?.start()

    }

    /**
     * Scrolls to the chosen lesson and hands both orders over through preferences rather than
     * intent extras.
     */
    private fun jumpToLesson(selectedOrder: Int) {
        cancelAsr()
        findViewById<RecyclerView>(R.id.rvLessons).scrollToPosition(selectedOrder - 1)
        spUtils.putString("superOrder", superOrder)
        spUtils.putString("order", selectedOrder.toString())
        startActivity(Intent(this, LessonActivity::class.java))
    }

    private fun startAsr() {
        // Cancelling first stops any running session and prompt before a new session starts.
        cancelAsr()
        showRecord()
        altemexAsrEngine.setListener(this)
        altemexAsrEngine.setOption(AsrOption.ASR_OPTION_ASR_MODE, AltemexAsrMode.ONLINE)
        altemexAsrEngine.startAsr(false)

    }

    private fun cancelAsr() {
        mediaPlayer?.reset()
        altemexAsrEngine.cancel()
    }

    private fun showRecord() {
        val givRecord = findViewById<GifImageView>(R.id.givRecord)
        givRecord.visibility = View.VISIBLE
        val tvUserReply = findViewById<TextView>(R.id.tvUserReply)
        tvUserReply.visibility = View.INVISIBLE
    }

    private fun showUserReply(userReply: String) {
        // The recognized text is set before the recording animation is swapped for the reply view.
        with(findViewById<TextView>(R.id.tvUserReply)) {
            text = userReply
        }
        with(findViewById<GifImageView>(R.id.givRecord)) {
            visibility = View.INVISIBLE
        }
        with(findViewById<TextView>(R.id.tvUserReply)) {
            visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Recognition stops while the screen is not in front; onResume starts it again.
        cancelAsr()
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    override fun onSessionId(sessionId: String?) {

    }


    override fun onEvent(event: Int) {
        Log.d(TAG, "onEvent:$event")
    }

    override fun onError(error: Int) {
        Log.d(TAG, "onError:$error")
    }

    /**
     * The heard text is checked for a back command first and only otherwise parsed as a lesson
     * number.
     */
    override fun onResult(event: Int, result: String) {
        Log.d(TAG, "onResult:$result")
        // 3202: recognition result event
        if (event == 3202) {
            try {
                val json = JSONObject(result)
                val heard = json.getString(AsrConstants.KEY_ASR_RECOGNIZE)
                val backMatch = Constants.patternBack.find(heard, 0)

                if (backMatch != null) {
                    showUserReply(backMatch.value)
                    finish()

                } else {
                    // An order of -1 means no number was found; in that case nothing else happens
                    // here.
                    val (selectedOrder, numberText) = ParseStringToNumberUtils.getChineseNumber(heard)
                    if (selectedOrder != -1) {
                        // Valid orders run from 1 to the lesson count. For example, with 12
                        // lessons, "13" gets a spoken reply and listening restarts.
                        if (1 <= selectedOrder && simpleCourseData.size >= selectedOrder) {
                            showUserReply(numberText)
                            altemexTtsEngine.playTts("好的。")
                            jumpToLesson(selectedOrder)
                        } else {
                            altemexTtsEngine.playTts("没有找到你说的呢！")
                            startAsr()
                        }

                    }

                }


            } catch (e: Exception) {
                // Malformed JSON or a missing recognition key is only logged.
                e.printStackTrace()
            }
        }
    }
}
